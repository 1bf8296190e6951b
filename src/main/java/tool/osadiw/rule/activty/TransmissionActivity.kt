/*
 * Started through show with the media kind, the picked items and the receiver's address. It lists
 * one status row per item, then sends the items in order on a background thread through
 * ThisUtils.SendFile. Each row's text changes on the UI thread before and after its send. A dialog
 * that only its button can dismiss then reports the outcome and closes the screen.
 */
package tool.osadiw.rule.activty

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.quexin.pickmedialib.model.MediaModel
import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity
import tool.osadiw.rule.util.ThisUtils

/**
 * Sends the picked files one by one to the receiver at the scanned address, showing each file's
 * state, and tells the user when all are sent or when sending failed.
 */
class TransmissionActivity : AdActivity() {

    companion object {
        /**
         * type must be 1, 2 or 3, because init picks the title word at type - 1 and any other
         * value throws there. A missing type reads as 1.
         */
        fun show(context: Context, type: Int, models: ArrayList<MediaModel>, ip: String) {
            context.startActivity(Intent(context, TransmissionActivity::class.java)
                .putExtra("type", type).putExtra("models", models).putExtra("ip", ip))
        }
    }

    override fun getContentViewId() = R.layout.activity_transmission

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("发送" + arrayOf("图片", "视频", "音频")[intent.getIntExtra("type", 1) - 1])
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        @Suppress("UNCHECKED_CAST")
        val models = intent.getSerializableExtra("models") as ArrayList<MediaModel>
        val padding = QMUIDisplayHelper.dp2px(this, 16)
        // rows is built in the order of models, so rows[i] is the row of models[i] in the sending
        // loop.
        val rows = models.map { model ->
            TextView(this).also {
                it.text = "${model.name}  等待发送"
                it.setPadding(padding, padding / 2, padding, padding / 2)
                findViewById<LinearLayout>(R.id.ll_transmission).addView(it)
            }
        }
        // Set before the thread starts, because ThisUtils.send connects to this static address for
        // every file.
        ThisUtils.sendAddress = intent.getStringExtra("ip")
        // Socket calls block, so sending runs off the UI thread. With no models, all returns true
        // and the completion dialog shows at once.
        Thread {
            // Stops at the first file that fails; the files after it stay unsent.
            val sent = models.indices.all { i ->
                runOnUiThread { rows[i].text = "${models[i].name}  发送中…" }
                val ok = ThisUtils.SendFile(this, models[i])
                runOnUiThread { rows[i].text = "${models[i].name}  " + if (ok) "已发送" else "发送失败" }
                ok
            }
            // Shown once the sending loop ends. It cannot be cancelled, so only its button closes
            // it, and that button also finishes the screen.
            runOnUiThread {
                QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(if (sent) "发送完成~" else "发送失败！请检查两台设备是否在同一网络下！")
                    .addAction("知道了") { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(false)
                    .show()
            }
        }.start()
    }
}
