/*
 * Lets the user pick images, videos or audio and then scan a receiver's address before handing off
 * to TransmissionActivity. Each media button launches the picker with its own request code. The
 * picker callback records the kind in type, copies the picks into models and launches ScanActivity
 * through turn. The scan callback reads the "ipAddress" extra, passes type, models and the address
 * to TransmissionActivity.show, then finishes. On start it also checks the hotspot state and shows
 * a reminder dialog when it reports off.
 */
package tool.osadiw.rule.activty

import android.content.Intent
import android.net.wifi.WifiManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.quexin.pickmedialib.model.MediaModel
import com.quexin.pickmedialib.model.MediaPickerParameter
import com.quexin.pickmedialib.result.MediaPickerResult
import com.quexin.pickmedialib.result.contract.MediaPickerContract

import java.lang.reflect.Method

import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity

class SendMiddleActivity : AdActivity() {
    private var pickerMeida: ActivityResultLauncher<MediaPickerParameter>? = null
    private var turn: ActivityResultLauncher<Intent>? = null
    /**
     * 1 for images, 2 for videos and 3 for audio, matching the picker request codes; the scan
     * callback reads it, so it must be set before ScanActivity is launched.
     */
    private var type: Int = 1
    /**
     * Cleared and refilled on each pick, so only the latest selection is sent.
     */
    private val models = ArrayList<MediaModel>()

    override fun getContentViewId(): Int {
        return R.layout.activity_send_middle
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("数据选择")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton()
            .setOnClickListener { finish() }

        // Both launchers are registered in init rather than in the click handlers, since the
        // Activity Result API requires registration before the activity is started. The picker
        // callback uses turn, which is assigned below, but it only runs after a pick, when turn is
        // already set.
        pickerMeida = registerForActivityResult(
            MediaPickerContract()
        ) { result: MediaPickerResult ->
            if (result.isPicker) {
                when (result.requestCode) {
                    1->{
                        type = 1
                        this.models.clear()
                        this.models.addAll(result.data)
                        turn?.launch(Intent(this, ScanActivity::class.java))
                    }
                    2->{
                        type = 2
                        this.models.clear()
                        this.models.addAll(result.data)
                        turn?.launch(Intent(this, ScanActivity::class.java))
                    }
                    3->{
                        type = 3
                        this.models.clear()
                        this.models.addAll(result.data)
                        turn?.launch(Intent(this, ScanActivity::class.java))
                    }

                }
            }
        }
        turn = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                if (result.data != null) {
                    val ip = result.data?.getStringExtra("ipAddress")
                    // A missing or empty address leaves the screen open with nothing sent.
                    if(ip!=null&&ip.isNotEmpty()){
                        TransmissionActivity.show(this,type,models,ip)
                        finish()
                    }
                }
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.ib_send_pic).setOnClickListener {
            // Picks at most 50 images; the video and audio buttons use the same limit with request
            // codes 2 and 3.
            pickerMeida?.launch(
                MediaPickerParameter().image().max(50)
                    .requestCode(1)
            )
        }
        findViewById<QMUIAlphaImageButton>(R.id.ib_send_vid).setOnClickListener {
            pickerMeida?.launch(
                MediaPickerParameter().video().max(50)
                    .requestCode(2)
            )
        }
        findViewById<QMUIAlphaImageButton>(R.id.ib_send_audio).setOnClickListener {
            pickerMeida?.launch(
                MediaPickerParameter().audio().max(50)
                    .requestCode(3)
            )
        }
        findViewById<QMUIAlphaImageButton>(R.id.ib_send_contacts).setOnClickListener {
            startActivity(Intent(this, PickerContactsActivity::class.java))
        }
        // Must be assigned before isApOpen, which reads this lateinit field.
        wifiManager = getSystemService(WifiManager::class.java)
        isApOpen()
    }

    private lateinit var wifiManager: WifiManager
    private fun isApOpen() {
        // Looks up isWifiApEnabled on the manager's runtime class by reflection and calls it; true
        // is only logged, while false shows the same-network reminder.
        val isWifiApEnabledMethod: Method =
            wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
        isWifiApEnabledMethod.setAccessible(true)
        val invoke = isWifiApEnabledMethod.invoke(wifiManager)
        if (invoke as Boolean) {
            println("isApOpen")
        } else {
            println("isApClose")
            QMUIDialog.MessageDialogBuilder(this)
                .setMessage("请在同一网络下传输数据")
                .addAction("确认") { dialog, index ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    private fun turnTransmission(type: Int, list: ArrayList<MediaModel>) {
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                if (result.data != null) {
                    val ip = result.data?.getStringExtra("ipAddress")
                    if(ip!=null&&ip.isNotEmpty()){
                        TransmissionActivity.show(this,type,list,ip)
                        finish()
                    }
                }
            }
        }.launch(Intent(this, ScanActivity::class.java))
    }
}
