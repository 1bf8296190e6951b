/*
 * Scans codes with the ZXing camera helper and returns a scanned IPv4 address to the caller. init
 * starts scanning at once when storage and camera permissions are both granted. Otherwise an empty
 * view offers a button that requests them. Returning from the system permission page re-checks
 * only the camera permission, then either starts scanning or shows a blocking dialog. Each scan
 * result goes to turnResult, which either finishes with the address under the "ipAddress" extra or
 * shows a toast.
 */
package tool.osadiw.rule.activty

import android.Manifest
import android.content.Intent
import android.widget.Toast

import com.hjq.permissions.XXPermissions
import com.king.zxing.CameraScan
import com.king.zxing.DefaultCameraScan
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.quexin.pickmedialib.utils.permission.MyPermissionsUtils

import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity

class ScanActivity : AdActivity() {


    override fun getContentViewId(): Int {
        return R.layout.activity_scan
    }

    /**
     * Holds the live scanner; it is replaced on each initCameraScan and released in onDestroy.
     */
    private var mCameraScan: CameraScan? = null

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton()
            .setOnClickListener { finish() }
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        if (XXPermissions.isGranted(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) && XXPermissions.isGranted(
                this, Manifest.permission.CAMERA
            )
        ) {
            initCameraScan()
        } else {
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(
                false,
                "未授予相机权限，无法使用此功能。", "", "去授权"
            ) {
                MyPermissionsUtils.requestPermissionsTurn(
                    activity,
                    "数据传输",
                    object : MyPermissionsUtils.HavePermissionListener {
                        override fun havePermission() {
                            findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(
                                true,
                                "正在加载...", null, null, null
                            )
                            initCameraScan()
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
                )
            }
        }
    }

    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        if (XXPermissions.isGranted(this, Manifest.permission.CAMERA)) {
            initCameraScan()
        } else {
            noPermission()
        }
    }

    private fun noPermission() {
        QMUIDialog.MessageDialogBuilder(mContext)
            .setMessage("未授予相机权限，无法进行扫描！")
            .addAction("取消") { dialog, index ->
                dialog.dismiss()
                finish()
            }
            .addAction("去授权") { dialog, index ->
                dialog.dismiss()
                // The dialog cannot be dismissed by touch or back, so the user either leaves the
                // screen or goes to the settings page, whose return comes back through
                // turnSystemPermissionBack.
                XXPermissions.startPermissionActivity(this, Manifest.permission.CAMERA)
            }
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)

            .show()
    }

    //初始化相机扫描
    fun initCameraScan() {
        findViewById<QMUIEmptyView>(R.id.empty_picker_media).hide()
        // Releasing any earlier scanner first lets this run more than once, from init, from the
        // grant callback and from turnSystemPermissionBack, without two scanners on the same
        // PreviewView.
        mCameraScan?.release()
        mCameraScan = DefaultCameraScan(this, findViewById(R.id.preview_view))
        mCameraScan!!.setOnScanResultCallback { result ->
            turnResult(result.text)
            true
        }
        mCameraScan!!.startCamera()
    }

    override fun onDestroy() {
        mCameraScan?.release()
        super.onDestroy()
    }

    private fun turnResult(result: String) {
        println("result=$result")
        val pattern =
            "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)"
        if (result.matches(pattern.toRegex())) {
            val i = Intent()
            i.putExtra("ipAddress", result)
            setResult(RESULT_OK, i)
            finish()
        } else {
            Toast.makeText(this, "未识别的设备！", Toast.LENGTH_SHORT).show()
        }
    }

}
