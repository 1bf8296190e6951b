/*
 * Shows a ruler screen whose RulerView switches between inch and centimetre units, with an
 * optional live camera image behind it. Turning the camera switch on asks for camera permission
 * through MyPermissionsUtils. A grant leads to initCamera, which shows the TextureView and builds
 * a single Camera2Utils. A refusal turns the switch back off and offers the system settings page.
 * Turning the switch off only hides the TextureView, and onDestroy releases the camera helper.
 */
package tool.osadiw.rule.activty

import android.Manifest
import android.view.TextureView
import android.view.View
import android.widget.RadioGroup

import androidx.appcompat.widget.SwitchCompat

import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.quexin.pickmedialib.utils.permission.MyPermissionsUtils

import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity
import tool.osadiw.rule.util.Camera2Utils
import tool.osadiw.rule.view.ruler.RulerView

class RulerActivity : AdActivity() {
    /**
     * Created on the first grant and kept until onDestroy, so turning the switch off and on again
     * reuses it and only toggles the view's visibility.
     */
    private var camera2Utils: Camera2Utils? = null
    override fun getContentViewId(): Int {
        return R.layout.activity_ruler
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("直尺")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton()
            .setOnClickListener { finish() }

        // Inches for rb_ruler1, centimetres for every other button in the group.
        findViewById<RadioGroup>(R.id.rg_ruler).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rb_ruler1) {
                findViewById<RulerView>(R.id.ruler_view).setUnitType(RulerView.Unit.INCH)
            } else {
                findViewById<RulerView>(R.id.ruler_view).setUnitType(RulerView.Unit.CM)
            }
        }
        findViewById<SwitchCompat>(R.id.switch_camera).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                requestPermission()
            } else {
                val textureView = findViewById<TextureView>(R.id.texture_view)
                textureView.visibility = View.INVISIBLE
            }

        }

    }

    private fun requestPermission() {
        MyPermissionsUtils.requestPermissionsTurn(
            activity,
            "直尺功能",
            object : MyPermissionsUtils.HavePermissionListener {
                override fun noPermission() {
                    this@RulerActivity.noPermission()
                }

                override fun havePermission() {
                    initCamera()
                }
            },
            Manifest.permission.CAMERA
        )
    }

    private fun noPermission() {
        val compat = findViewById<SwitchCompat>(R.id.switch_camera)
        // Unchecking here fires the switch listener with isChecked false, which hides the
        // TextureView, so a refused request leaves the screen in its off state.
        compat.isChecked = false
        QMUIDialog.MessageDialogBuilder(this)
            .setMessage("未授予相机权限，无法打开摄像头，是否去授权？")
            .addAction("否") { dialog, index ->
                dialog.dismiss()
            }
            .addAction("是") { dialog, index ->
                dialog.dismiss()
                XXPermissions.startPermissionActivity(this@RulerActivity)
            }.show()
    }

    private fun initCamera() {
        val textureView = findViewById<TextureView>(R.id.texture_view)
        textureView.visibility = View.VISIBLE
        // The null check keeps a second grant from opening another camera on the same TextureView.
        if (camera2Utils == null) {
            camera2Utils = Camera2Utils(
                this, findViewById(R.id.texture_view)
            )
            camera2Utils?.initCamera()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nulling after destroy leaves no reference to a released helper.
        camera2Utils?.destroy()
        camera2Utils = null
    }
}
