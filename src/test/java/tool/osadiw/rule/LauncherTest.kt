/*
 * Opens the launcher and checks that its tool list holds 12 labels with the temperature tool
 * first, and that tapping that row starts TempActivity. The printed list shows the labels whenever
 * the count changes.
 */
package tool.osadiw.rule

import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tool.osadiw.rule.activty.MainActivity
import tool.osadiw.rule.activty.TempActivity

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun listsTheToolsAndOpensTheOneTapped() {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = launcher.findViewById<ListView>(R.id.lv_tools)
        val tools = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        println("The launcher lists: $tools")
        assertEquals(12, tools.size)
        assertEquals("温度转换", tools[0])
        // openTool taps by label, so this also checks that the label and the screen match.
        assertEquals(TempActivity::class.java, openTool<TempActivity>("温度转换").javaClass)
    }
}
