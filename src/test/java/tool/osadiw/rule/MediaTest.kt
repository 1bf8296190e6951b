package tool.osadiw.rule

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tool.osadiw.rule.activty.ScanActivity
import tool.osadiw.rule.util.ThisUtils
import java.io.File
import kotlin.random.Random

/** Sending media to a receive loop running here. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Files written to the cache dir serve as the user's picks.
     */
    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    private fun picked(vararg files: File) = Intent().apply {
        // The first file starts the ClipData and the rest are added as items, so at least one file
        // is needed.
        clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
    }

    @Test
    fun picksImagesScansTheReceiverAndSendsThem() {
        // Opened first so its receive loop is listening before anything is sent.
        openTool<Activity>("接收数据")
        val middle = openTool<Activity>("发送数据")
        assertTrue(dialogText().contains("请在同一网络下传输数据"))
        // Random content gives the byte comparison something to check; one file is large and one
        // small.
        val photo = file("photo.jpg", Random.nextBytes(200_000))
        val icon = file("icon.png", Random.nextBytes(3_000))

        middle.findViewById<View>(R.id.ib_send_pic).performClick()
        var request = shadowOf(middle).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        shadowOf(middle).receiveResult(request.intent, Activity.RESULT_OK, picked(photo, icon))
        request = shadowOf(middle).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, request.intent.component!!.className)
        shadowOf(middle).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // A cancelled scan leaves the send screen open.
        assertFalse(middle.isFinishing)

        middle.findViewById<View>(R.id.ib_send_pic).performClick()
        shadowOf(middle).receiveResult(shadowOf(middle).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked(photo, icon))
        shadowOf(middle).receiveResult(shadowOf(middle).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("ipAddress", "127.0.0.1"))
        assertTrue(middle.isFinishing)
        val transmission = next<Activity>(middle)
        // Sending runs on other threads, so the main thread is polled with until.
        until { dialogText().contains("发送完成~") }
        // The rows follow the pick order, and each is marked as sent.
        assertEquals(listOf("photo.jpg  已发送", "icon.png  已发送"), transmission.findViewById<LinearLayout>(R.id.ll_transmission).texts())
        val received = File(Environment.getExternalStorageDirectory(), "RuleReceive")
        assertArrayEquals(photo.readBytes(), File(received, "photo.jpg").readBytes())
        assertArrayEquals(icon.readBytes(), File(received, "icon.png").readBytes())
        // The receive side also records both names in ThisUtils.receiveInfo.
        assertTrue(ThisUtils.receiveInfo.contains("photo.jpg") && ThisUtils.receiveInfo.contains("icon.png"))
    }
}
