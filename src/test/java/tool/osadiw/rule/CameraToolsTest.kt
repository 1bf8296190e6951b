/*
 * Robolectric tests that drive the ruler and protractor screens with synthetic touches and read
 * back the texts they draw. They also switch the camera preview on the angle screen with and
 * without the camera permission. Other tests exercise Camera2Utils directly, including a destroy
 * that arrives before the camera has opened. Cameras are registered through the shadow
 * CameraManager, and surfaces are made available by calling the TextureView's listener by hand.
 */
package tool.osadiw.rule

import android.Manifest
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import tool.osadiw.rule.util.Camera2Utils
import tool.osadiw.rule.view.ProtractorView
import tool.osadiw.rule.view.ruler.RulerView

@RunWith(RobolectricTestRunner::class)
class CameraToolsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Registers a camera with the given lens facing in the shadow CameraManager, so Camera2Utils'
     * search for a back camera can find it.
     */
    private fun addCamera(id: String, facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    /** The surface of the TextureView becomes available, as it does on a device once the view is drawn. */
    private fun TextureView.surfaceReady() {
        // The listener exists only after initCamera found the surface unavailable. idle then runs
        // the queued open and session callbacks.
        surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        idle()
    }

    /** The texts a view draws. */
    private fun View.drawnTexts(): List<String> {
        val texts = mutableListOf<String>()
        // Records only calls to this drawText overload. Text drawn through other overloads would
        // be missed.
        draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts += text
            }
        })
        return texts
    }

    private fun touch(view: View, action: Int, vararg ys: Float, x: Float = 100f) {
        // Builds one pointer per y value, with ids 0, 1 and so on, all sharing the same x.
        val properties = ys.indices.map { MotionEvent.PointerProperties().apply { id = it } }.toTypedArray()
        val coords = ys.map { MotionEvent.PointerCoords().apply { this.x = x; y = it } }.toTypedArray()
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ys.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * At 400 dpi the fingers at y 100 and y 700 are 600 px apart, which is 1.5 inches or 1.5 ×
     * 2.54 = 3.81 cm.
     */
    @Test
    @Config(qualifiers = "400dpi")
    fun rulerMeasuresBetweenTwoFingersInInchesAndCm() {
        val screen = openTool<Activity>("直尺")
        val ruler = screen.findViewById<RulerView>(R.id.ruler_view)
        assertTrue(ruler.drawnTexts().containsAll(listOf("0", "1", "请用两手指测量 O(∩_∩)O")))
        touch(ruler, MotionEvent.ACTION_DOWN, 100f)
        // A pointer-down action with index 1 in its index bits: the second finger lands while the
        // first stays down.
        touch(ruler, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 700f)
        assertEquals("1.500 Inches", ruler.drawnTexts().last())
        screen.findViewById<View>(R.id.rb_ruler2).performClick()
        assertEquals("3.810 CM", ruler.drawnTexts().last())
    }

    @Test
    fun protractorArmDragsAndTheAngleChanges() {
        val screen = openTool<Activity>("量角器")
        val protractor = screen.findViewById<ProtractorView>(R.id.protractor_view)
        val first = protractor.drawnTexts().single()
        assertTrue(first.endsWith("°"))
        val (width, height) = protractor.width.toFloat() to protractor.height.toFloat()
        // Pressing below the centre and dragging to the right edge moves an arm, so the angle text
        // must differ from the first one.
        touch(protractor, MotionEvent.ACTION_DOWN, height * 0.75f, x = width / 2)
        touch(protractor, MotionEvent.ACTION_MOVE, height / 2 + 50, x = width)
        touch(protractor, MotionEvent.ACTION_UP, height / 2 + 50, x = width)
        assertNotEquals(first, protractor.drawnTexts().single())
        // The free end of that arm dragged onto the dot: no angle is left between the two.
        touch(protractor, MotionEvent.ACTION_DOWN, height / 2 + 10, x = width / 2)
        touch(protractor, MotionEvent.ACTION_MOVE, height / 2 + 5, x = 0f)
        assertEquals("0.0°", protractor.drawnTexts().single())
    }

    @Test
    fun cameraSwitchShowsThePreviewAndLeavingClosesTheCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        // setup runs create, start and resume, so the screen is live before the switch is flipped.
        val controller = Robolectric.buildActivity(tool.osadiw.rule.activty.AngleActivity::class.java).setup()
        val screen = controller.get()
        val preview = screen.findViewById<TextureView>(R.id.texture_view)
        screen.findViewById<SwitchCompat>(R.id.switch_camera).isChecked = true
        assertEquals(View.VISIBLE, preview.visibility)
        preview.surfaceReady()
        // The camera that the screen's Camera2Utils opened. It must be the only back camera, "0".
        val camera = screen.field("camera2Utils")!!.field("camera") as CameraDevice
        assertEquals("0", camera.id)
        screen.findViewById<SwitchCompat>(R.id.switch_camera).isChecked = false
        assertEquals(View.INVISIBLE, preview.visibility)
        controller.pause().stop().destroy()
        // A closed CameraDevice throws IllegalStateException on createCaptureRequest, which proves
        // that leaving the screen closed the camera.
        assertThrows(IllegalStateException::class.java) { camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
    }

    @Test
    fun withoutThePermissionTheSystemIsAskedAndNothingOpens() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        val screen = openTool<Activity>("直尺")
        screen.findViewById<SwitchCompat>(R.id.switch_camera).isChecked = true
        // Without a grant the switch asks for the permission and creates no Camera2Utils, so the
        // preview stays invisible.
        assertTrue(shadowOf(screen).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        assertNull(screen.field("camera2Utils"))
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.texture_view).visibility)
    }

    @Test
    fun camera2UtilsOpensTheBackCameraAndStartsThePreview() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT)
        // The front camera "0" comes first in the id list, so picking "1" shows that the lens
        // facing is checked.
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val preview = TextureView(activity)
        val camera2 = Camera2Utils(activity, preview)
        camera2.initCamera()
        idle()
        // initCamera only installed the listener, because the surface was not yet available.
        assertNull(camera2.field("camera"))
        preview.surfaceReady()
        assertEquals("1", (camera2.field("camera") as CameraDevice).id)
        // A session exists, so the chain reached onConfigured.
        assertNotNull(camera2.field("session"))
        camera2.destroy()
        assertNull(camera2.field("camera"))
        assertNull(camera2.field("session"))
    }

    @Test
    fun cameraOpeningAfterDestroyIsClosed() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val preview = TextureView(activity)
        val camera2 = Camera2Utils(activity, preview)
        camera2.initCamera()
        // The open is requested but its callbacks stay queued until idle, so destroy runs first.
        // onOpened then sees destroyed and closes the device.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        camera2.destroy()
        idle()
        assertNull(camera2.field("camera"))
        assertNull(camera2.field("session"))
    }
}
