/*
 * Builds a length-conversion screen: the user types a number, picks the unit it is in, and a list
 * shows the value in other length units. The list rows come from data, which getdata refills for
 * the current filter (pos). setdata pushes the parsed number and the source unit (unitsenum) into
 * adpter and asks it to redraw. Two popups feed this state: tv_mb sets pos, and tv_dqdw sets
 * unitsenum. The text watcher reruns both steps on each edit.
 */
package tool.osadiw.rule.activty

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopups

import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity
import tool.osadiw.rule.adapter.MeasuringAdapetr
import tool.osadiw.rule.entity.Namemolde
import tool.osadiw.rule.util.UnitConversion.UnitsEnum
import tool.osadiw.rule.util.Utils
import tool.osadiw.rule.view.DividerItemDecoration

class LghsActivity : AdActivity() {
    override fun init() {

        // The back button only finishes this activity.
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { v -> finish() }
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("长度单位换算")
        showSecondPageAd_TwoBanner(findViewById(R.id.bannerView), findViewById(R.id.bannerView2))//二级页面广告
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(activity)
        findViewById<RecyclerView>(R.id.rv).adapter = adpter
        // Before any input the adapter already holds kilometres as the source unit, matching the
        // default in unitsenum.
        adpter.setEnums(unitsenum)
        findViewById<RecyclerView>(R.id.rv).addItemDecoration(DividerItemDecoration(activity, 0,
            Utils.dp2px(activity, 0.5f), resources.getColor(R.color.color_f1)));
        // The filter popup decides which target units the list shows.
        findViewById<TextView>(R.id.tv_mb).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val items: ArrayList<String> = ArrayList()
                // Index 0 means every unit, so each single unit sits one index later than in the
                // tv_dqdw list, e.g. position 3 is decimetres here but 2 there; getdata relies on
                // this shift.
                items.add("全部单位 ")
                items.add("千米（km）")
                items.add("米（m）")
                items.add("分米（dm）")
                items.add("厘米（cm）")
                items.add("毫米（mm）")
                items.add("微米（um）")
                items.add("纳米（nm）")
                items.add("英寸（inch）")
                items.add("英尺（ft）")
                val adapter = ArrayAdapter<String>(activity, R.layout.simple_list_item, items)
                val onItemClickListener =
                    AdapterView.OnItemClickListener { parent, itemView, position, id ->
                        if (mNormalPopup != null) {
                            mNormalPopup!!.dismiss()
                        }
                        // pos must be stored before getdata runs, because getdata reads it to
                        // choose and redraw the rows; setdata then applies the number.
                        pos = position
                        getdata()
                        findViewById<TextView>(R.id.tv_mb).text = items[position]
                        setdata()
                    }
                // The popup is 150 by 300 dp and is kept in mNormalPopup so that picking an item
                // can dismiss it.
                mNormalPopup = QMUIPopups.listPopup(
                    activity,
                    QMUIDisplayHelper.dp2px(activity, 150),
                    QMUIDisplayHelper.dp2px(activity, 300),
                    adapter,
                    onItemClickListener
                )
                    .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .shadow(true)
                    .offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
                    .skinManager(QMUISkinManager.defaultInstance(activity))
                    .onDismiss { }
                    .show(view)
            }
        })
        // The source-unit popup sets the unit the typed number is read in.
        findViewById<TextView>(R.id.tv_dqdw).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val items: ArrayList<String> = ArrayList()
                items.add("千米（km）")
                items.add("米（m）")
                items.add("分米（dm）")
                items.add("厘米（cm）")
                items.add("毫米（mm）")
                items.add("微米（um）")
                items.add("纳米（nm）")
                items.add("英寸（inch）")
                items.add("英尺（ft）")
                val adapter = ArrayAdapter<String>(activity, R.layout.simple_list_item, items)
                val onItemClickListener =
                    AdapterView.OnItemClickListener { parent, itemView, position, id ->
                        if (mNormalPopup != null) {
                            mNormalPopup!!.dismiss()
                        }
                        findViewById<TextView>(R.id.tv_dqdw).text = items[position]
                        // Positions map straight onto this list with no "all" entry, e.g. 7 gives
                        // LG_INCH for the inch item and 8 gives LG_INC for the foot item; any
                        // other position leaves unitsenum unchanged.
                        when (position) {
                            0 -> unitsenum = UnitsEnum.LG_KM
                            1 -> unitsenum = UnitsEnum.LG_M
                            2 -> unitsenum = UnitsEnum.LG_Dm
                            3 -> unitsenum = UnitsEnum.LG_CM
                            4 -> unitsenum = UnitsEnum.LG_MM
                            5 -> unitsenum = UnitsEnum.LG_UM
                            6 -> unitsenum = UnitsEnum.LG_NM
                            7 -> unitsenum = UnitsEnum.LG_INCH
                            8 -> unitsenum = UnitsEnum.LG_INC
                        }
                        setdata()
                        getdata()
                    }
                mNormalPopup = QMUIPopups.listPopup(
                    activity,
                    QMUIDisplayHelper.dp2px(activity, 150),
                    QMUIDisplayHelper.dp2px(activity, 300),
                    adapter,
                    onItemClickListener
                )
                    .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .shadow(true)
                    .offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
                    .skinManager(QMUISkinManager.defaultInstance(activity))
                    .onDismiss { }
                    .show(view)
            }
        })
        // Every edit rebuilds the rows and reapplies the number, so the list follows the input as
        // it is typed.
        findViewById<EditText>(R.id.edinput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!TextUtils.isEmpty(s)) {
                    getdata()
                    setdata()
                } else {
                    // Clearing the input resets the adapter's number to 0.0 but leaves the rows
                    // and source unit as they were.
                    adpter.setNum(0.0)
                    adpter.notifyDataSetChanged()
                }
            }
        })

    }

    /**
     * Both popups share this one slot; each open replaces the reference.
     */
    var mNormalPopup: QMUIPopup? = null
    /**
     * Index into the tv_mb list: 0 means all nine units, and 1 to 9 mean a single unit each.
     */
    var pos = 0
    /**
     * Clears data and refills it for pos, then tells the adapter. The result is either all nine
     * rows or exactly one, and any pos outside 0 to 9 leaves the list empty. Nothing is listed
     * until this first runs, either on text entry or a filter pick.
     */
    fun getdata() {
        data.clear()
        when (pos) {
            0 -> {
                data.add(Namemolde(UnitsEnum.LG_KM))
                data.add(Namemolde(UnitsEnum.LG_M))
                data.add(Namemolde(UnitsEnum.LG_Dm))
                data.add(Namemolde(UnitsEnum.LG_CM))
                data.add(Namemolde(UnitsEnum.LG_MM))
                data.add(Namemolde(UnitsEnum.LG_UM))
                data.add(Namemolde(UnitsEnum.LG_NM))
                data.add(Namemolde(UnitsEnum.LG_INCH))
                data.add(Namemolde(UnitsEnum.LG_INC))

            }
            1 -> {
                data.add(Namemolde(UnitsEnum.LG_KM))

            }
            2 -> {
                data.add(Namemolde(UnitsEnum.LG_M))

            }
            3 -> {
                data.add(Namemolde(UnitsEnum.LG_Dm))

            }
            4 -> {

                data.add(Namemolde(UnitsEnum.LG_CM))

            }
            5 -> {
                data.add(Namemolde(UnitsEnum.LG_MM))

            }
            6 -> {
                data.add(Namemolde(UnitsEnum.LG_UM))

            }
            7 -> {
                data.add(Namemolde(UnitsEnum.LG_NM))

            }
            8 -> {
                data.add(Namemolde(UnitsEnum.LG_INCH))

            }
            9 -> {
                data.add(Namemolde(UnitsEnum.LG_INC))

            }
        }
        adpter.notifyDataSetChanged()
    }

    /**
     * Does nothing while the input is empty or not a number, so the previous values stay on
     * screen. Otherwise it sends the number and unitsenum to the adapter, in that order, before
     * notifying it.
     */
    fun setdata() {
        if (!TextUtils.isEmpty(findViewById<EditText>(R.id.edinput).text)) {
            // Partial input such as "." or "-" is not a number yet
            val num = findViewById<EditText>(R.id.edinput).text.toString().toDoubleOrNull() ?: return
            adpter.setNum(num)
            adpter.setEnums(unitsenum)
            adpter.notifyDataSetChanged()
        }

    }

    /**
     * Rows for the list, each wrapping one target unit. It is the same list object given to adpter
     * below.
     */
    val data: ArrayList<Namemolde> = ArrayList<Namemolde>()
    /**
     * Starts as kilometres until a tv_dqdw pick changes it.
     */
    private var unitsenum = UnitsEnum.LG_KM
    /**
     * Built once from data when the activity is constructed, so changes to data reach the screen
     * through this adapter.
     */
    val adpter = MeasuringAdapetr(data)
    protected override fun getContentViewId(): Int {
        return R.layout.activity_lghs
    }
}
