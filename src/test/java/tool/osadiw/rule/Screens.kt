package tool.osadiw.rule

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tool.osadiw.rule.activty.MainActivity

/** Runs what the main thread has queued. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Opens the activity that [from] started last, as the system would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> next(from: Activity): T {
    val intent = shadowOf(from).nextStartedActivity
    val type = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Opens a tool as its user does: starts the launcher and taps the tool's row. */
fun <T : Activity> openTool(label: String): T {
    val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val list = launcher.findViewById<ListView>(R.id.lv_tools)
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
    list.performItemClick(null, position, 0)
    return next(launcher)
}

/** Picks an item of the list popup shown last, by its text. */
fun pickFromPopup(text: String) {
    val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.find(ListView::class.java)!!
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == text }
    list.performItemClick(list.getChildAt(position), position, 0)
    idle()
}

/** The texts a view tree shows, in order. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

/** Runs the main thread until [condition] holds, while other threads work; fails after 10 s. */
fun until(condition: () -> Boolean) {
    repeat(1000) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** A private field's value. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) }

fun dialogText(): String = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView.texts().joinToString()
