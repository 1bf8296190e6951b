package tool.osadiw.rule

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.quexin.pickmedialib.model.MediaModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tool.osadiw.rule.activty.PickerContactsActivity
import tool.osadiw.rule.activty.TransmissionActivity
import java.io.File

/** Sending with nothing listening on this machine (no receive loop runs in this class's JVM). */
@RunWith(RobolectricTestRunner::class)
class SendFailureTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun contactsShowTheFailure() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        PhoneContacts.install()
        val picker = Robolectric.buildActivity(PickerContactsActivity::class.java).setup().get()
        // Two sections appear once the provider's rows are loaded, one per contact name.
        until { picker.findViewById<QMUIGroupListView>(R.id.groupListView).sectionCount == 2 }
        // All rows start checked, so the send button moves straight on to the scan.
        picker.findViewById<View>(R.id.topbar_right_btn).performClick()
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("ipAddress", "127.0.0.1"))
        until { dialogText().contains("发送失败！") }
    }

    @Test
    fun transmissionStopsAtTheFirstFailure() {
        val files = listOf("a.txt", "b.txt").map { File(app.cacheDir, it).apply { writeText(it) } }
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        TransmissionActivity.show(from, 1, ArrayList(files.map { MediaModel(Uri.fromFile(it).toString(), it.name, 5) }), "127.0.0.1")
        val screen = next<Activity>(from)
        until { dialogText().contains("发送失败！") }
        // The first failure stops the run: a.txt shows as failed, while b.txt is never tried and
        // stays waiting.
        assertEquals(listOf("a.txt  发送失败", "b.txt  等待发送"), screen.findViewById<LinearLayout>(R.id.ll_transmission).texts())
    }
}
