/*
 * Drives the unit-converter screens through the launcher as a user would: it types into the input
 * box, picks units from popups, then reads every list row as a label-to-value map. The last two
 * tests call convert directly. Each screen test first feeds a lone sign or dot, then checks exact
 * formatted strings, so values must print without trailing zeros or exponents. Ending with
 * clearedThenOnly shows that an empty box reads as zero and that picking a target narrows the list
 * to that one row.
 */
package tool.osadiw.rule

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tool.osadiw.rule.util.UnitConversion.UnitsEnum
import tool.osadiw.rule.util.UnitConversion.convert

// A tall screen shows every row without scrolling.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class ConverterTest {
    /**
     * setText replaces the whole box, so typing "1" after "-" gives 1, not -1; idle() lets queued
     * updates run before the rows are read.
     */
    private fun Activity.type(text: String) {
        findViewById<EditText>(R.id.edinput).setText(text)
        idle()
    }

    /** Each row of the list: its unit's label and the value it shows. */
    private fun Activity.rows(): Map<String, String> {
        val rv = findViewById<RecyclerView>(R.id.rv)
        // Only attached children are counted, hence the tall screen. Each row needs at least two
        // texts for the destructuring, and rows sharing a label would collapse into one entry.
        return (0 until rv.childCount).associate { rv.getChildAt(it).texts().let { (name, value) -> name to value } }
    }

    private fun Activity.pick(picker: Int, text: String) {
        findViewById<android.view.View>(picker).performClick()
        pickFromPopup(text)
    }

    /** Clears the box, then picks [label] as the only target: the list holds just its row, showing [value]. */
    private fun Activity.clearedThenOnly(label: String, value: String) {
        type("")
        pick(R.id.tv_mb, label)
        assertEquals(mapOf(label to value), rows())
    }

    @Test
    fun temperature() {
        val screen = openTool<Activity>("温度转换")
        screen.type("100")
        // 100 °C traced: ×9/5+32 = 212 °F, +273.15 = 373.15 K, 212+459.67 = 671.67 °R, ×4/5 = 80
        // °Re.
        assertEquals(mapOf("摄氏(°C)" to "100", "华氏(°F)" to "212", "开氏(°K)" to "373.15", "兰氏(°R)" to "671.67",
            "列氏(°Re)" to "80"), screen.rows())
        screen.type("-")
        screen.type("-40")
        // -40 reads the same on both scales: -40×9/5+32 = -72+32 = -40.
        assertEquals("-40", screen.rows()["华氏(°F)"])
        // The empty box counts as 0 °C, which is 32 °F.
        screen.clearedThenOnly("华氏(°F)", "32")
    }

    @Test
    fun volumeListsOneUnitWhenPicked() {
        val screen = openTool<Activity>("体积单位换算")
        screen.type(".")
        screen.type("1")
        assertEquals(10, screen.rows().size)
        assertEquals("1000", screen.rows()["升（l）"])
        screen.type("")
        assertEquals(setOf("0"), screen.rows().values.toSet())
        screen.type("1")
        screen.pick(R.id.tv_mb, "升（l）")
        assertEquals(mapOf("升（l）" to "1000"), screen.rows())
        screen.clearedThenOnly("立方米（m）", "0")
    }

    @Test
    fun mass() {
        val screen = openTool<Activity>("质量单位换算")
        screen.type(".")
        screen.type("2")
        // 2 of the default source unit gives 4.409 lb and 10000 ct; both fit 2 kg, as 2000 g / 0.2
        // g per carat = 10000.
        assertEquals(4.409, screen.rows().getValue("磅（lb）").toDouble(), 0.0005)
        assertEquals("10000", screen.rows()["克拉（ct）"])
        screen.clearedThenOnly("克拉（ct）", "0")
    }

    @Test
    fun lengthFromInches() {
        val screen = openTool<Activity>("长度单位换算")
        screen.pick(R.id.tv_dqdw, "英寸（inch）")
        screen.type("12")
        // 12 in traced: /12 = 1 ft, ×2.54 = 30.48 cm, /100000 = 0.0003048 km, printed in plain
        // notation.
        assertEquals("1", screen.rows()["英尺（ft）"])
        assertEquals("30.48", screen.rows()["厘米（cm）"])
        assertEquals("0.0003048", screen.rows()["千米（km）"])
        screen.clearedThenOnly("米（m）", "0")
    }

    @Test
    fun areaRecomputesWhenTheSourceUnitChanges() {
        val screen = openTool<Activity>("面积单位换算")
        screen.pick(R.id.tv_dqdw, "英亩（acre）")
        screen.type("-")
        screen.type("1")
        assertEquals(4046.86, screen.rows().getValue("平方米（㎡）").toDouble(), 0.005)
        screen.pick(R.id.tv_dqdw, "顷（ha）")
        // The typed value stays 1 and only the source unit changed, so the rows recompute without
        // new typing: 1 ha = 10000 m².
        assertEquals("10000", screen.rows()["平方米（㎡）"])
        screen.clearedThenOnly("平方米（㎡）", "0")
    }

    @Test
    fun temperaturesConvertThroughCelsius() {
        // Each pair is one fixed point read on two scales, so a wrong offset in any step through
        // Celsius shows.
        assertEquals(273.15, convert(32.0, UnitsEnum.HU_S, UnitsEnum.KA_S), 1e-9)
        assertEquals(-218.52, convert(0.0, UnitsEnum.LA_S, UnitsEnum.LE_S), 1e-9)
        assertEquals(491.67, convert(0.0, UnitsEnum.SH_S, UnitsEnum.LA_S), 1e-9)
    }

    @Test
    fun proportionalUnitsConvertByTheirSizes() {
        assertEquals(16.0, convert(1.0, UnitsEnum.EG_LB, UnitsEnum.EG_OZ), 1e-9)
        assertEquals(640.0, convert(1.0, UnitsEnum.AR_YL, UnitsEnum.AR_YM), 1e-9)
        assertEquals(100.0, convert(1.0, UnitsEnum.AR_Q, UnitsEnum.AR_CM), 1e-9)
        assertEquals(1.20095, convert(1.0, UnitsEnum.VO_UKGAL, UnitsEnum.VO_USGAL), 1e-5)
        assertEquals(1.04084, convert(1.0, UnitsEnum.VO_MOZ, UnitsEnum.VO_YOZ), 1e-5)
        // Near 1e12 a double's spacing is 2^-13, about 1.2e-4, so a tolerance of 1e-3 allows about
        // eight steps of rounding.
        assertEquals(1e12, convert(1.0, UnitsEnum.LG_KM, UnitsEnum.LG_NM), 1e-3)
    }
}
