/*
 * Shows the phone's current Wi‑Fi IPv4 address as a QR code so a sending device can find it, and
 * displays the receive log as it arrives. init checks storage permission and only then calls
 * initW. initW builds the QR code, starts the shared receive loop once, restores any earlier log
 * and registers a connectivity receiver that redraws the QR code. Progress text comes in as
 * ReceiveFileEvent over EventBus. onDestroy sets ThisUtils.isReceiveDestroy and unregisters both
 * EventBus and the receiver.
 */
package tool.osadiw.rule.activty

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.king.zxing.util.CodeUtils
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

import com.quexin.pickmedialib.utils.permission.MyPermissionsUtils

import kotlinx.android.synthetic.main.activity_waiting_connection.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity
import tool.osadiw.rule.entity.event.ReceiveFileEvent
import tool.osadiw.rule.util.ThisUtils

class WaitingConnectionActivity : AdActivity() {
    private var wifiManager: WifiManager? = null
    private var netReceiver: BroadcastReceiver? = null
    /**
     * Set while the "no network" dialog is open, so repeated connectivity broadcasts don't stack
     * several copies of it.
     */
    private var isShowWaitDialog = false

    override fun init() {
        // Reset on every entry because onDestroy sets it to true.
        ThisUtils.isReceiveDestroy = false
        EventBus.getDefault().register(this)
        topBar.addLeftImageButton(
            R.mipmap.back_white_icon,
            R.id.qmui_topbar_item_left_back
        ).setOnClickListener { finish() }

        // The permission button appears only when neither MANAGE_EXTERNAL_STORAGE nor
        // WRITE_EXTERNAL_STORAGE is granted; until then no QR code is built and no receive loop is
        // started.
        if (!XXPermissions.isGranted(
                this,
                Permission.MANAGE_EXTERNAL_STORAGE
            ) && !XXPermissions.isGranted(
                this,
                Permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            tv1.text = ""
            tv_permission.visibility = View.VISIBLE
            qrb_permission.visibility = View.VISIBLE
            qrb_permission.setOnClickListener {
                MyPermissionsUtils.requestPermissionsTurn(
                    activity,
                    "",
                    object : MyPermissionsUtils.HavePermissionListener {
                        override fun havePermission() {
                            initW()
                        }
                    },
                    Permission.WRITE_EXTERNAL_STORAGE
                )
            }

        } else {
            initW()
        }

    }

    /**
     * Public so the permission callback can call it. wifiManager must be assigned before
     * updateQrCode runs, or that method returns without drawing anything.
     */
    fun initW() {
        tv1.text = "扫描下方二维码"
        tv_permission.visibility = View.GONE
        qrb_permission.visibility = View.GONE
        wifiManager = getSystemService(WifiManager::class.java)
        updateQrCode()
        startReceiveFile()
        // A receiveStatus of 1 means a log from an earlier session is kept in
        // ThisUtils.receiveInfo. It is shown again, and the scroll is posted so it runs after the
        // text has been laid out.
        if (ThisUtils.receiveStatus == 1 && !sl_waiting_connection.isVisible) {
            ll_waiting_connection.visibility = View.GONE
            sl_waiting_connection.visibility = View.VISIBLE
            tv_waiting_connection.text = ThisUtils.receiveInfo
            tv_waiting_connection.post {
                // 滚动到底
                sl_waiting_connection.fullScroll(View.FOCUS_DOWN)
            }
        }
        initReceiver()
    }

    /**
     * "Cancel" closes the screen. The other action opens the system settings page for
     * MANAGE_EXTERNAL_STORAGE.
     */
    private fun noPermission() {
        QMUIDialog.MessageDialogBuilder(this)
            .setMessage("未授予存储权限，无法进行接收！是否需要去授权？")
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)
            .addAction(
                "取消"
            ) { dialog: QMUIDialog, _: Int ->
                dialog.dismiss()
                finish()
            }
            .addAction(
                "去授权"
            ) { dialog: QMUIDialog, _: Int ->
                dialog.dismiss()
                XXPermissions.startPermissionActivity(
                    this,
                    Permission.MANAGE_EXTERNAL_STORAGE
                )
            }
            .show()
    }

    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        // Only MANAGE_EXTERNAL_STORAGE is checked here. If it is still missing, the dialog appears
        // again, so the user stays in this loop until they grant it or cancel.
        if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            initW()
        } else {
            noPermission()
        }
    }

    private fun updateQrCode() {
        if (wifiManager == null) return
        // ipAddress packs the IPv4 bytes lowest byte first. For example, 0x0101A8C0 gives C0=192,
        // A8=168, 01=1, 01=1, which reads as 192.168.1.1.
        val wifiInfo = wifiManager!!.connectionInfo
        val ip = wifiInfo.ipAddress
        val ipAddress =
            (ip and 0xFF).toString() + "." + (ip shr 8 and 0xFF) + "." + (ip shr 16 and 0xFF) + "." + (ip shr 24 and 0xFF)
        println("WaitingConnection: $ipAddress")
        iv_waiting_connection.setImageBitmap(
            CodeUtils.createQRCode(
                ipAddress,
                800,
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                )
            )
        )
        if (ipAddress == "0.0.0.0" && !isShowWaitDialog) {
            isShowWaitDialog = true
            QMUIDialog.MessageDialogBuilder(this)
                .setMessage("请连接发送设备热点或在同一无线网络下，否则无法传输！")
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .addAction("知道了") { dialog: QMUIDialog, _: Int ->
                    isShowWaitDialog = false
                    dialog.dismiss()
                }
                .show()
        }
    }

    /**
     * The process‑wide flag means only one receive thread is ever started. Reopening this screen
     * reuses that loop, and the loop keeps calling ThisUtils.Receive regardless of this activity's
     * lifecycle.
     */
    private fun startReceiveFile() {
        if (ThisUtils.isStartReceive) return
        ThisUtils.isStartReceive = true
        Thread {
            while (true) {
                ThisUtils.Receive()
            }
        }.start()
    }

    /**
     * Runs on the main thread, so it can touch the views. The first event swaps the waiting layout
     * for the log and clears any old text before appending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doReceiveFileEvent(event: ReceiveFileEvent) {
        if (!sl_waiting_connection.isVisible) {
            ll_waiting_connection.visibility = View.GONE
            sl_waiting_connection.visibility = View.VISIBLE
            // 信息文本清空
            tv_waiting_connection.text = ""
        }
        tv_waiting_connection.append(event.info)
        tv_waiting_connection.post {
            // 滚动到底
            sl_waiting_connection.fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun initReceiver() {
        // On every connectivity change the QR code is rebuilt, because the IP address may have
        // changed.
        netReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    updateQrCode()
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(netReceiver, filter)
    }

    override fun onDestroy() {
        // Set before the teardown steps, so code that reads ThisUtils.isReceiveDestroy sees that
        // the screen is closing.
        ThisUtils.isReceiveDestroy = true
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        val receiver = netReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            netReceiver = null
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_waiting_connection
    }
}
