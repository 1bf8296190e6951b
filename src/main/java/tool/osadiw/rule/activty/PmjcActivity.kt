/*
 * Shows a welcome text, then after 3 s paints the text view with a fixed sequence of background
 * colours, one every 1.5 s, and closes itself after the last. init sets flag to 1 and posts
 * runnable. Each run reposts itself and calls onClick, which paints the colour for the current
 * flag and increments it.
 */
package tool.osadiw.rule.activty

import android.graphics.Color
import android.os.Handler
import android.widget.TextView
import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity

class PmjcActivity : AdActivity() {

    private val handler = Handler()
    /**
     * Index into onClick's colour table; it starts at 1, so red is shown first, and 11 reaches the
     * else branch.
     */
    var flag = 1

    override fun getContentViewId() = R.layout.activity_pmjc

    override fun init() {
        val myTextView = findViewById<TextView>( R.id.myTextView )
        myTextView.text = "欢迎使用屏幕测试程序！！3秒后屏幕开始测试！！"
        findViewById<TextView>(R.id.myTextView).setTextColor(Color.BLACK)
        flag = 1
        //延时启动runnable
        handler.postDelayed(runnable, 3000)
    }

    fun onClick(){
        val myTextView = findViewById<TextView>( R.id.myTextView )
        myTextView.text = ""
        // Trace: red appears at 3.0 s and each later colour 1.5 s after the one before, magenta
        // (flag 10) at 16.5 s; at 18 s, flag 11 removes the pending run and finishes the activity.
        when (flag) {
            0 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.WHITE)
            1 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.RED)
            2 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.GREEN)
            3 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.BLUE)
            4 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.BLACK)
            5 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.DKGRAY)
            6 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.GRAY)
            7 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.LTGRAY)
            8 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.YELLOW)
            9 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.CYAN)
            10 -> findViewById<TextView>(R.id.myTextView).setBackgroundColor(Color.MAGENTA)
            else -> {
                handler.removeCallbacks(runnable)
                finish()
            }
        }
        flag++
    }

    //定时执行
    private val runnable = object: Runnable {
        override fun run() {
            // Runs again after 1.5 s. onClick advances flag each time, so each colour stays on
            // screen for 1.5 s; posted first, so that the end of the sequence can remove it.
            handler.postDelayed(this, 1500)
            onClick()
        }
    }

    /**
     * Removes the pending run so it cannot fire after destruction, for example when the user
     * leaves mid-sequence.
     */
    override fun onDestroy() {
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }
}
