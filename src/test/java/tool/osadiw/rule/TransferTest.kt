package tool.osadiw.rule

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.MutableLiveData
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.king.zxing.util.CodeUtils
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.quexin.pickmedialib.model.MediaModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import tool.osadiw.rule.activty.ScanActivity
import tool.osadiw.rule.util.ThisUtils
import java.io.File
import java.net.InetAddress
import java.time.Duration

/** Receiving, and sending contacts to a receive loop running here. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the directory is resolved at each use, after the test's setup.
     */
    private val received get() = File(Environment.getExternalStorageDirectory(), "RuleReceive")

    /** The phone's Wi-Fi address; WifiInfo gives 192.168.1.5 as ipAddress 0x0501A8C0. */
    private fun wifiAddress(vararg ip: Int) {
        val info = ShadowWifiInfo.newInstance()
        // Bytes are signed, but toByte keeps the low eight bits: 192 becomes -64, the same 0xC0.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(ip.map { it.toByte() }.toByteArray()))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    /**
     * The receive screen's log text.
     */
    private fun View.log() = findViewById<TextView>(R.id.tv_waiting_connection).text.toString()

    @Test
    fun receiveAsksForStoragePermissionWhenMissing() {
        // Robolectric allows all-files access unless told otherwise.
        app.getSystemService(AppOpsManager::class.java).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        // With all-files access set to ignored, the stub's check fails, so the screen shows its
        // permission text and button.
        val screen = openTool<Activity>("接收数据")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_permission).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.qrb_permission).visibility)
    }

    @Test
    fun receiveShowsItsAddressAndLogsWhatArrives() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        wifiAddress(192, 168, 1, 5)
        // The four bytes are packed low byte first: C0 A8 01 05 read backwards gives 0x0501A8C0.
        assertEquals(0x0501A8C0, app.getSystemService(WifiManager::class.java).connectionInfo.ipAddress)
        val screen = openTool<Activity>("接收数据")
        val code = screen.findViewById<ImageView>(R.id.iv_waiting_connection).drawable as BitmapDrawable
        // The QR code holds the dotted address rebuilt from that int.
        assertEquals("192.168.1.5", CodeUtils.parseQRCode(code.bitmap))
        // The other phone sends a file.
        val file = File(app.cacheDir, "note.txt").apply { writeText("hello") }
        // Points the sender at the loopback address so this JVM's receive loop takes the file.
        ThisUtils.sendAddress = "127.0.0.1"
        // SendFile returns true once the file has gone through.
        assertTrue(ThisUtils.SendFile(app, MediaModel(Uri.fromFile(file).toString(), "note.txt", 5)))
        until { screen.window.decorView.log().contains("note.txt") }
        assertEquals("hello", File(received, "note.txt").readText())
        // A newly opened receive screen still lists the earlier arrival.
        assertTrue(openTool<Activity>("接收数据").window.decorView.log().contains("note.txt"))
    }

    @Test
    fun receiveWithoutNetworkAsksToJoinOne() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        wifiAddress(0, 0, 0, 0)
        openTool<Activity>("接收数据")
        assertTrue(dialogText().contains("请连接发送设备热点"))
    }

    @Test
    fun sendsTheCheckedContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PhoneContacts.install()
        // Opened first so the receive loop is listening.
        openTool<Activity>("接收数据")
        val middle = openTool<Activity>("发送数据")
        middle.findViewById<View>(R.id.ib_send_contacts).performClick()
        val picker = next<Activity>(middle)
        val list = picker.findViewById<QMUIGroupListView>(R.id.groupListView)
        // The contacts load off the main thread; the list is ready at two sections, one per
        // contact name.
        until { list.sectionCount == 2 }
        val rows = mutableListOf<QMUICommonListItemView>()
        // Collects every list row, searching nested groups.
        fun collect(view: View) {
            if (view is QMUICommonListItemView) rows += view else if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(list)
        // Five texts for six stored values: the two forms of 123456 show as one row.
        assertEquals(listOf("123456", "555", "789", "Alice", "Bob"), list.texts().filter { it.isNotEmpty() }.sorted())
        assertTrue(rows.all { it.find(CheckBox::class.java)!!.isChecked })

        // Clicking toggles each row, so this unchecks all of them.
        rows.forEach { it.performClick() }
        picker.findViewById<View>(R.id.topbar_right_btn).performClick()
        // With nothing checked, sending stops at this toast.
        assertEquals("请选择联系人！", ShadowToast.getTextOfLatestToast())

        // Checks every row again except Bob's only number, so Bob drops out entirely.
        rows.filter { it.text.toString() != "555" }.forEach { it.performClick() }
        picker.findViewById<View>(R.id.topbar_right_btn).performClick()
        val scan = shadowOf(picker).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(picker).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("ipAddress", "127.0.0.1"))
        until { dialogText().contains("发送完成~") }
        // Exactly one contacts file is saved, named with the prefix contacts_.
        val saved = received.listFiles { file -> file.name.startsWith("contacts_") }!!.single().readText()
        assertTrue(saved.contains("123456") && saved.contains("789") && !saved.contains("Bob"))
        // Alice's numbers are joined on one line of the receive log.
        assertTrue(ThisUtils.receiveInfo.contains("Alice：123456、789") && !ThisUtils.receiveInfo.contains("Bob"))
    }

    @Test
    fun scanHandsBackAnAddressAndKeepsScanningOtherwise() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // A light sensor lets the scanner register a listener, which is checked at the end.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        val controller = Robolectric.buildActivity(ScanActivity::class.java).setup()
        val scan = controller.get()
        @Suppress("UNCHECKED_CAST")
        val decoded = scan.field("mCameraScan")!!.field("mResultLiveData") as MutableLiveData<Result>
        decoded.value = Result("hello", null, null, BarcodeFormat.QR_CODE)
        idle()
        // Text that is not an address is refused with a toast, and scanning goes on.
        assertEquals("未识别的设备！", ShadowToast.getTextOfLatestToast())
        assertFalse(scan.isFinishing)
        decoded.value = Result("192.168.1.5", null, null, BarcodeFormat.QR_CODE)
        idle()
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        // An address finishes the screen with RESULT_OK and hands the address back as the
        // ipAddress extra.
        assertEquals("192.168.1.5", shadowOf(scan).resultIntent.getStringExtra("ipAddress"))
        // Leaving the screen releases the scanner's light sensor.
        assertFalse(sensors.listeners.isEmpty())
        // Here CameraX gives up on the camera after some seconds: the scanner's release waits for that.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); ProcessCameraProvider.getInstance(app).isDone }
        // Tearing the screen down after the provider is done leaves no sensor listener behind.
        controller.pause().stop().destroy()
        assertTrue(sensors.listeners.isEmpty())
    }
}
