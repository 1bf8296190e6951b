/*
 * Checks the compass, the level and the screen-test tool against Robolectric's sensor manager.
 * Shadow sensors are registered before a tool opens, and send delivers each event to whatever
 * listeners the screen registered. Without the sensors, each tool shows a dialog instead. Drawing
 * is checked by recording the circles a GradienterView draws: the first is the circle and the
 * second the bubble. The screen test is timed by advancing the main looper's clock.
 */
package tool.osadiw.rule

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.animation.Transformation
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import tool.osadiw.rule.activty.PmjcActivity
import tool.osadiw.rule.view.GradienterView
import java.time.Duration
import kotlin.math.atan2
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
class InstrumentsTest {
    private val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))

    /**
     * Must run before the tool opens, since the sensors are looked up then; returns the sensors in
     * the order of the types given.
     */
    private fun addSensors(vararg types: Int) = types.map { ShadowSensor.newInstance(it).also(sensors::addSensor) }

    private fun send(sensor: Sensor, vararg values: Float) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
    }

    /** The circles a view draws: x, y and radius of each. */
    private fun GradienterView.circles(): List<FloatArray> {
        // The recording canvas keeps only drawCircle calls, in draw order; all other drawing is
        // ignored.
        val circles = mutableListOf<FloatArray>()
        draw(object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                circles += floatArrayOf(cx, cy, radius)
            }
        })
        return circles
    }

    @Test
    fun compassShowsTheHeadingAndTurnsTheDial() {
        // Only the orientation sensor is sent events; the other two are registered alongside it.
        val (orientation) = addSensors(Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        val screen = openTool<Activity>("指南针")
        send(orientation, 45f, 0f, 0f)
        assertEquals("45°东北", screen.findViewById<TextView>(R.id.tv_compass).text.toString())
        val turn = Transformation()
        screen.findViewById<ImageView>(R.id.iv_compass).animation.run {
            // Runs the dial's animation to its end: with start time 0, asking for the state at
            // duration gives the final matrix.
            initialize(100, 100, 100, 100)
            startTime = 0
            getTransformation(duration, turn)
        }
        val matrix = FloatArray(9).also(turn.matrix::getValues)
        // In a rotation matrix, values 0 and 3 are the cosine and sine of the angle, so atan2
        // recovers it; a 45° heading turns the dial by -45°.
        assertEquals(-45.0, Math.toDegrees(atan2(matrix[3], matrix[0]).toDouble()), 0.5)
        // Drawn after the turn has ended, the dial keeps the heading instead of snapping back.
        val dial = screen.findViewById<ImageView>(R.id.iv_compass)
        dial.animation.startTime = -1000
        (dial.parent as View).draw(Canvas())
        assertNotNull(dial.animation)
        // A second heading, sent after the first turn, shows its own text.
        send(orientation, 200f, 0f, 0f)
        assertEquals("200°南", screen.findViewById<TextView>(R.id.tv_compass).text.toString())
    }

    @Test
    fun compassWithoutSensorSaysSo() {
        openTool<Activity>("指南针")
        // No sensors were registered in this test.
        assertTrue(dialogText().contains("未检测到相关的传感器"))
    }

    @Test
    fun levelShowsTheTiltAndMovesTheBubble() {
        val (accelerometer, magnetometer) = addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        val screen = openTool<Activity>("水平仪")
        val level = screen.findViewById<GradienterView>(R.id.gradienter_view)
        // A gravity of 9.81 straight along z means the phone is lying flat, so the bubble and the
        // circle share a centre.
        send(magnetometer, 0f, 20f, -40f)
        send(accelerometer, 0f, 0f, 9.81f)
        val flat = level.circles()
        assertEquals(flat[0][0], flat[1][0], 0.01f)
        assertEquals(flat[0][1], flat[1][1], 0.01f)
        // Top edge raised by atan(5 / 8), 32°.
        send(accelerometer, 0f, 5f, 8f)
        assertEquals("32°", screen.findViewById<TextView>(R.id.tv_gradienter1).text.toString())
        // x stayed 0, so the second axis reads 0°.
        assertEquals("0°", screen.findViewById<TextView>(R.id.tv_gradienter2).text.toString())
        val tilted = level.circles()
        // After the tilt, the two centres are more than 10 pixels apart.
        assertTrue(hypot(tilted[1][0] - tilted[0][0], tilted[1][1] - tilted[0][1]) > 10)
    }

    @Test
    fun levelWithoutSensorsSaysSo() {
        openTool<Activity>("水平仪")
        assertTrue(dialogText().contains("水平仪无法运作"))
    }

    @Test
    fun bubbleFollowsTheTiltWithinTheCircle() {
        val level = GradienterView(RuntimeEnvironment.getApplication(), null)
        // Laid out at 400×400 so draw has a size to work in.
        level.layout(0, 0, 400, 400)
        // Returns the bubble's offset from the circle centre, plus the room left for it: circle
        // radius minus bubble radius.
        fun bubble(xRad: Double, yRad: Double) = level.apply { setAngle(xRad, yRad) }.circles().let { (circle, bubble) ->
            floatArrayOf(bubble[0] - circle[0], bubble[1] - circle[1], circle[2] - bubble[2])
        }
        val small = bubble(0.1, 0.0)
        val large = bubble(0.3, 0.0)
        // A positive first angle moves the bubble toward positive x, and further for the larger
        // tilt.
        assertTrue(small[0] > 0 && large[0] > small[0])
        assertEquals(0f, large[1], 0.01f)
        val down = bubble(0.0, -0.2)
        // A negative second angle moves the bubble up, with x exactly unchanged.
        assertTrue(down[1] < 0 && down[0] == 0f)
        val beyond = bubble(3.0, 3.0)
        // Tilts far past the edge are clamped: the offset's length equals the room, and equal
        // angles keep the bubble on the diagonal.
        assertEquals(beyond[2], hypot(beyond[0], beyond[1]), 0.01f)
        assertEquals(beyond[0], beyond[1], 0.01f)
    }

    @Test
    fun screenTestRunsThroughTheColoursAndCloses() {
        val screen = openTool<Activity>("屏幕测试")
        val text = screen.findViewById<TextView>(R.id.myTextView)
        assertTrue(text.text.startsWith("欢迎使用屏幕测试程序"))
        fun after(seconds: Double): Int {
            // Advances the looper's clock by the given time, running whatever falls due, then
            // reads the current background colour.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))
            return (text.background as ColorDrawable).color
        }
        // The times add up: red at 3 s, green at 4.5 s, magenta at 16.5 s, and the screen is
        // closing by 18 s.
        assertEquals(Color.RED, after(3.0))
        assertEquals(Color.GREEN, after(1.5))
        assertEquals(Color.MAGENTA, after(12.0))
        after(1.5)
        assertTrue(screen.isFinishing)
        // Once closed, the sequence no longer runs.
        after(3.0)
        // flag still holds 12 three seconds after closing.
        assertEquals(12, (screen as PmjcActivity).flag)
    }
}
