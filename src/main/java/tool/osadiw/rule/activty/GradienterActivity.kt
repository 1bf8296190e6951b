/*
 * Drives a spirit level from the accelerometer and magnetic field sensor. Each event stores the
 * latest sample of its type. The two samples are then combined into a rotation matrix and
 * orientation angles. updateView shows pitch and roll as whole degrees and hands them to
 * GradienterView in radians. Listening depends on haveSensor, which is set in init; onResume
 * registers the listeners and onStop removes them.
 */
package tool.osadiw.rule.activty

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.TextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity
import tool.osadiw.rule.view.GradienterView

class GradienterActivity : AdActivity(), SensorEventListener {

    private var sensorManager: SensorManager?= null

    private var accSensor : Sensor ?= null

    private var magSensor : Sensor ?= null

    override fun getContentViewId(): Int {
        return R.layout.activity_gradienter
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("水平仪")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        accSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        haveSensor = checkSensors()
    }

    private fun checkSensors(): Boolean{
        var b = true
        // Both sensors are required because the rotation matrix uses gravity and the magnetic
        // field together; the notice cannot be cancelled.
        if (null == accSensor || null == magSensor){
            b = false
            QMUIDialog.MessageDialogBuilder(this).setCancelable(false).setMessage("您的手机未带有传感器功能，水平仪无法运作！")
                .addAction("确认", object : QMUIDialogAction.ActionListener{
                    override fun onClick(dialog: QMUIDialog?, index: Int) {
                        dialog?.dismiss()
                    }
                }).show()
        }

        return b
    }
    private var haveSensor = true
    /**
     * Latest sample of each sensor; it holds zeros until the first event of that type arrives.
     */
    private var accValues = FloatArray(3)
    private var magValues = FloatArray(3)
    private var r = FloatArray(9)

    private var values = FloatArray(3)
    override fun onSensorChanged(event: SensorEvent?) {
        when(event?.sensor?.type){
            Sensor.TYPE_ACCELEROMETER ->{
                // Cloned because the framework may reuse the event's values array for later
                // events.
                accValues = event.values.clone()
            }
            Sensor.TYPE_MAGNETIC_FIELD ->{
                magValues = event.values.clone()
            }
        }

        // Runs on every event of either type, pairing it with the other sensor's most recent
        // sample; the returned boolean is ignored and no inclination matrix is requested.
        SensorManager.getRotationMatrix(r,null,accValues,magValues)
        // Fills values with azimuth, pitch and roll in radians; only pitch and roll are read.
        SensorManager.getOrientation(r,values)
        updateView()
    }

    private fun updateView(){
        val yRad = values[1].toDouble()
        // Roll is flipped in sign here, so the second label and the view both get the negated
        // roll.
        val xRad = -values[2].toDouble()
        // Pitch is shown negated and truncated: 0.1 rad is 5.73°, toInt gives 5, and the label
        // reads -5°.
        findViewById<TextView>(R.id.tv_gradienter1).text = "${-Math.toDegrees(yRad).toInt()}°"
        findViewById<TextView>(R.id.tv_gradienter2).text = "${Math.toDegrees(xRad).toInt()}°"
        findViewById<GradienterView>(R.id.gradienter_view).setAngle(xRad,yRad)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onResume() {
        super.onResume()
        if (haveSensor){
            sensorManager?.registerListener(this,accSensor,SensorManager.SENSOR_DELAY_NORMAL)
        sensorManager?.registerListener(this,magSensor,SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onStop() {
        super.onStop()
        if (haveSensor){
            sensorManager?.unregisterListener(this)
        }
    }
}
