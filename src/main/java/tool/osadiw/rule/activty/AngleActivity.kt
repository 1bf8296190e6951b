/*
 * Shows a protractor screen with a camera preview that a toggle turns on and off. Turning the
 * switch on asks for camera permission. If permission is granted, the TextureView becomes visible
 * and one Camera2Utils is built on it. If it is refused, the switch is reset and the user is
 * offered the system permission page. Turning the switch off only hides the view, and the camera
 * helper stays alive until onDestroy releases it.
 */
package tool.osadiw.rule.activty

import android.Manifest
import android.view.TextureView
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.quexin.pickmedialib.utils.permission.MyPermissionsUtils
import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity
import tool.osadiw.rule.util.Camera2Utils

class AngleActivity : AdActivity() {

    /**
     * Created at most once, on the first grant, and kept while the switch is toggled; it is set
     * back to null after onDestroy.
     */
    private var camera2Utils : Camera2Utils ?= null

    override fun getContentViewId(): Int {
        return R.layout.activity_angle
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topbar).setTitle("量角器")
        findViewById<QMUITopBarLayout>(R.id.topbar).addLeftBackImageButton().setOnClickListener { finish() }

        findViewById<SwitchCompat>(R.id.switch_camera).setOnCheckedChangeListener { _: CompoundButton?, b: Boolean ->
            if (b){
                requestPermission()
            } else {
                // Only hides the preview; the camera helper is not released here, so turning the
                // switch on again reuses it.
                findViewById<TextureView>(R.id.texture_view).visibility = View.INVISIBLE
            }
        }
    }

    private fun requestPermission(){
        MyPermissionsUtils.requestPermissionsTurn(activity,"量角器功能",object : MyPermissionsUtils.HavePermissionListener{
            override fun noPermission() {
                this@AngleActivity.noPermission()
            }

            override fun havePermission() {
                initCamera()
            }
        },Manifest.permission.CAMERA)
    }

    private fun noPermission(){
        // Unchecking fires the switch listener with false, which hides the preview, so the screen
        // matches the missing permission.
        findViewById<SwitchCompat>(R.id.switch_camera).isChecked = false

        QMUIDialog.MessageDialogBuilder(this).setMessage("未授予相机权限，无法打开摄像头，是否去授权？")
            .addAction("否", object : QMUIDialogAction.ActionListener{
                override fun onClick(dialog: QMUIDialog?, index: Int) {
                    dialog?.dismiss()
                }
            })
            .addAction("是", object : QMUIDialogAction.ActionListener{
                override fun onClick(dialog: QMUIDialog?, index: Int) {
                    dialog?.dismiss()
                    XXPermissions.startPermissionActivity(this@AngleActivity)
                }
            })
            .show()
    }

    private fun initCamera(){
        findViewById<TextureView>(R.id.texture_view).visibility = View.VISIBLE

        // The guard stops a second grant from opening another camera on the same TextureView.
        if (null == camera2Utils){
            camera2Utils = Camera2Utils(this,findViewById<TextureView>(R.id.texture_view))
            camera2Utils?.initCamera()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        camera2Utils?.destroy()
        camera2Utils = null
    }
}
