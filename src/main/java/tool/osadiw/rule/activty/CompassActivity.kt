/*
 * Drives a compass screen from the orientation sensor. init looks up the sensors, and checkSensors
 * decides whether the listener is ever registered. Under that flag, onResume registers the
 * listener and onStop removes it. Each reading rotates the dial image to the negative azimuth,
 * starting from the angle kept in predegree. It then writes the whole degrees with a direction
 * label.
 */
package tool.osadiw.rule.activty

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity

class CompassActivity : AdActivity(), SensorEventListener {

    private var sensorManager: SensorManager?= null

    private var sensor : Sensor ?= null

    override fun getContentViewId(): Int {
        return R.layout.activity_compass
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("指南针")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        haveSensor = checkSensors()
    }

    private fun checkSensors(): Boolean{
        var b = true
        // Only the orientation sensor is listened to, but the accelerometer and magnetic field
        // sensor must also exist; if any of the three is missing, a notice is shown and false is
        // returned.
        if (null == sensor || sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null || sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null){
            QMUIDialog.MessageDialogBuilder(this).setTitle("提示").setMessage("未检测到相关的传感器，指南针无法运作！")
                .addAction("确认", object : QMUIDialogAction.ActionListener{
                    override fun onClick(dialog: QMUIDialog?, index: Int) {
                        dialog?.dismiss()
                    }
                }).create().show()
            b = false
        }

        return b
    }

    /**
     * Stays true unless checkSensors failed; onResume and onStop both check it before touching the
     * listener.
     */
    private var haveSensor = true
    /**
     * Dial angle left by the last animation, used as the start of the next one so each turn
     * continues from where the dial rests.
     */
    private var predegree : Float = 0f
    override fun onSensorChanged(event: SensorEvent?) {
       if (null != event && null != event.sensor && event.sensor.type == Sensor.TYPE_ORIENTATION){
           val degree = event.values[0]


           // Negated so the dial turns against the device; at an azimuth of 90, the image is
           // rotated to -90 degrees around its centre (the 0.5f pivots).
           val nowdegree = -degree
           val animation = RotateAnimation(predegree,nowdegree,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f)
           animation.duration = 200
           // The dial holds the new angle once the turn ends.
           animation.fillAfter = true
           findViewById<ImageView>(R.id.iv_compass).startAnimation(animation)
           predegree = nowdegree


           val sb = StringBuilder()
           sb.append("${degree.toInt()}°")
           // Sectors with inclusive ends are 330 to 30 north, 60 to 120 east, 150 to 210 south and
           // 240 to 300 west, and the open gaps between them get the diagonal labels. For example,
           // 45.7 shows 45° with the north-east label, and 300.5 falls through to the final else.
           if (degree >= 330 || degree <= 30){
               sb.append("北")
           } else if (degree >30F && degree < 60){
               sb.append("东北")
           } else if (degree >= 60 && degree <= 120){
               sb.append("东")
           } else if (degree > 120 && degree < 150){
               sb.append("东南")
           } else if (degree >= 150 && degree <= 210){
               sb.append("南")
           } else if (degree > 210 && degree < 240){
               sb.append("西南")
           } else if (degree >= 240 && degree <= 300){
               sb.append("西")
           } else {
               sb.append("西北")
           }

           findViewById<TextView>(R.id.tv_compass).text = sb.toString()
       }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onResume() {
        super.onResume()
        if (haveSensor){
            sensorManager?.registerListener(this,sensor,SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onStop() {
        super.onStop()
        if (haveSensor){
            sensorManager?.unregisterListener(this)
        }
    }
}
