/*
 * Shows a title bar and a list of tool names, and starts the screen mapped to the name that is
 * tapped. The rows come from the map's keys and a tap's position picks the value at the same
 * index, so both follow the map's order.
 */
package tool.osadiw.rule.activty

import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.ListView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity

/** The launcher: lists the tools and opens the one tapped. */
class MainActivity : AdActivity() {
    /**
     * A linked map keeps the declared order, so the row order matches this order. A repeated name
     * would replace the earlier entry and drop a row.
     */
    private val tools = linkedMapOf(
        "温度转换" to TempActivity::class.java,
        "体积单位换算" to VolumeActivity::class.java,
        "质量单位换算" to JldwhsActivity::class.java,
        "长度单位换算" to LghsActivity::class.java,
        "面积单位换算" to MjdwhsActivity::class.java,
        "指南针" to CompassActivity::class.java,
        "水平仪" to GradienterActivity::class.java,
        "直尺" to RulerActivity::class.java,
        "量角器" to AngleActivity::class.java,
        "屏幕测试" to PmjcActivity::class.java,
        "接收数据" to WaitingConnectionActivity::class.java,
        "发送数据" to SendMiddleActivity::class.java,
    )

    /**
     * AdActivity.onCreate sets this layout before it calls init, so the views looked up in init
     * already exist.
     */
    override fun getContentViewId() = R.layout.activity_main

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("测量工具")
        val list = findViewById<ListView>(R.id.lv_tools)
        list.adapter = ArrayAdapter(this, R.layout.simple_list_item, tools.keys.toList())
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, tools.values.elementAt(position)))
        }
    }
}
