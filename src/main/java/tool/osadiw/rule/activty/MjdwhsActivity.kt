/*
 * Converts a typed area value from one chosen source unit into a list of target area units shown
 * in a RecyclerView. Three fields hold the state: unitsenum is the source unit, pos picks which
 * targets appear (0 for all, 1 to 10 for one), and data holds the rows the adapter draws. getdata
 * rebuilds data from pos, and setdata pushes the parsed input and source unit into the adapter and
 * refreshes it. The two popups and the text watcher call these two methods after each change.
 * Nothing fills data at start, so the list stays empty until the first edit or popup pick.
 */
package tool.osadiw.rule.activty

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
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

class MjdwhsActivity : AdActivity() {
    /**
     * Holds whichever list popup was shown last so its item click can dismiss it; both popups
     * write to this one field.
     */
    var mNormalPopup: QMUIPopup? = null
    /**
     * Index picked in the target popup: 0 shows every unit, and 1 to 10 show a single unit; only
     * getdata reads it.
     */
    var pos: Int = 0

    /**
     * Passed to the adapter at construction; getdata clears and refills this same list rather than
     * assigning a new one.
     */
    val data: ArrayList<Namemolde> = ArrayList<Namemolde>()
    /**
     * Source unit of the typed value; it starts as AR_KM, which matches the first entry of the
     * source popup.
     */
    var unitsenum: UnitsEnum = UnitsEnum.AR_KM

    val adpter: MeasuringAdapetr = MeasuringAdapetr(data)
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar)
            .addLeftBackImageButton().setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                   finish()
                }
            })
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("面积单位换算")
        showSecondPageAd_TwoBanner(findViewById<FrameLayout>(R.id.bannerView),findViewById<FrameLayout>(R.id.bannerView2))
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(activity)
        findViewById<RecyclerView>(R.id.rv).adapter = adpter
        // Gives the adapter the default source unit before any value is typed; setdata resends it
        // with every update.
        adpter.setEnums(unitsenum)
        // Draws dividers 0.5 dp high, converted to pixels, in color_f1 between rows.
        findViewById<RecyclerView>(R.id.rv).addItemDecoration(
            DividerItemDecoration(activity, 0
                , Utils.dp2px(activity, 0.5f), resources.getColor(R.color.color_f1)
            )
        )
        // Target filter popup: 11 entries, with an all-units entry at index 0 followed by the same
        // ten units as the source popup, so a unit's index here is its source index plus one.
        findViewById<TextView>(R.id.tv_mb).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Built anew on each click; the item listener closes over this instance to read
                // the chosen label.
                val list: ArrayList<String?> = ArrayList<String?>()
                list.add("全部单位 ")
                list.add("平方千米（k㎡）")
                list.add("平方米（㎡）")
                list.add("平方分米（d㎡）")
                list.add("平方厘米（c㎡）")
                list.add("平方毫米（m㎡）")
                list.add("亩（公亩）")
                list.add("顷（ha）")
                list.add("英亩（acre）")
                list.add("平方英里（sq.mi）")
                list.add("平方英尺（sq.ft）")

                val adapter =
                    ArrayAdapter<String?>(activity, R.layout.simple_list_item,list)
                val listener: AdapterView.OnItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        mNormalPopup?.dismiss()
                        // Example: picking the square-metre entry gives position 2, so pos becomes
                        // 2 and getdata keeps only AR_M; the same label sits at index 1 in the
                        // source popup.
                        pos = position
                        getdata()
                        // Both branches set the same text, so the chosen label always replaces the
                        // button's text.
                        if (pos==0){
                            findViewById<TextView>(R.id.tv_mb).setText(list.get(position))
                        }else{
                            findViewById<TextView>(R.id.tv_mb).setText(list.get(position))

                        }

                        // setdata only notifies the adapter while the input box holds text.
                        setdata()
                    }
                }
                // A 150 by 300 dp list popup anchored to the tapped view; its listener closes it
                // through mNormalPopup.
                mNormalPopup = QMUIPopups.listPopup(activity,
                    QMUIDisplayHelper.dp2px(activity, 150),
                    QMUIDisplayHelper.dp2px(activity, 300),
                    adapter,
                    listener)
                    .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .shadow(true)
                    .offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
                    .skinManager(QMUISkinManager.defaultInstance(activity)).onDismiss(
                        PopupWindow.OnDismissListener {
                        }).show(view)
            }
        })
        // Source unit picker: ten entries whose position the when below maps to a UnitsEnum.
        findViewById<TextView>(R.id.tv_dqdw).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                val list: ArrayList<String?> = ArrayList<String?>()
                list.add("平方千米（k㎡）")
                list.add("平方米（㎡）")
                list.add("平方分米（d㎡）")
                list.add("平方厘米（c㎡）")
                list.add("平方毫米（m㎡）")
                list.add("亩（公亩）")
                list.add("顷（ha）")
                list.add("英亩（acre）")
                list.add("平方英里（sq.mi）")
                list.add("平方英尺（sq.ft）")

                val adapter =
                    ArrayAdapter<String?>(activity, R.layout.simple_list_item,list)
                val listener: AdapterView.OnItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        mNormalPopup?.dismiss()
                        findViewById<TextView>(R.id.tv_dqdw).setText(list.get(position))
                        // Positions map in list order, from 0 to AR_KM through 9 to AR_YC. There
                        // is no else, but 0 to 9 covers every entry of the ten-item list, so
                        // unitsenum is always reassigned.
                        when(position){
                            0-> unitsenum = UnitsEnum.AR_KM
                            1-> unitsenum = UnitsEnum.AR_M
                            2-> unitsenum = UnitsEnum.AR_FM
                            3-> unitsenum = UnitsEnum.AR_LM
                            4-> unitsenum = UnitsEnum.AR_HM
                            5-> unitsenum = UnitsEnum.AR_CM
                            6-> unitsenum = UnitsEnum.AR_Q
                            7-> unitsenum = UnitsEnum.AR_YM
                            8-> unitsenum = UnitsEnum.AR_YL
                            9-> unitsenum = UnitsEnum.AR_YC
                        }
                        // setdata resends the new source unit and redraws; getdata then rebuilds
                        // rows from the unchanged pos.
                        setdata()
                        getdata()
                    }
                }
                mNormalPopup = QMUIPopups.listPopup(activity,
                    QMUIDisplayHelper.dp2px(activity, 150),
                    QMUIDisplayHelper.dp2px(activity, 300),
                    adapter,
                    listener)
                    .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .shadow(true)
                    .offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
                    .skinManager(QMUISkinManager.defaultInstance(activity)).onDismiss(
                        PopupWindow.OnDismissListener {
                        }).show(view)
            }
        })
        var edinput = findViewById<EditText>(R.id.edinput)
        // Recomputes the list on every edit of the input box.
        edinput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {


            }

            override fun afterTextChanged(p0: Editable?) {
                if (!TextUtils.isEmpty(p0)){
                     getdata()
                      setdata()
                    }else{
                     adpter.setNum(0.0)
                      adpter.notifyDataSetChanged()
                }
            }

        })
    }

    /**
     * Layout holding the topBar, rv, tv_mb, tv_dqdw, edinput and banner views looked up in init.
     */
    override fun getContentViewId(): Int {
      return R.layout.activity_mjdwhs
    }




    /**
     * Clears first so repeated calls never duplicate rows. pos 0 adds all ten units in
     * source-popup order, and pos n from 1 to 10 adds only the unit at source index n - 1; any
     * other pos leaves data empty. It then notifies the adapter, so the rows follow a pick even
     * while the input box is empty.
     */
    fun getdata() {
       data.clear()
        when(pos){
            0->{
                data.add(Namemolde(UnitsEnum.AR_KM))
                data.add(Namemolde(UnitsEnum.AR_M))
                data.add(Namemolde(UnitsEnum.AR_FM))
                data.add(Namemolde(UnitsEnum.AR_LM))
                data.add(Namemolde(UnitsEnum.AR_HM))
                data.add(Namemolde(UnitsEnum.AR_CM))
                data.add(Namemolde(UnitsEnum.AR_Q))
                data.add(Namemolde(UnitsEnum.AR_YM))
                data.add(Namemolde(UnitsEnum.AR_YL))
                data.add(Namemolde(UnitsEnum.AR_YC))
            }
            1->{
                    data.add(Namemolde(UnitsEnum.AR_KM))
            }
            2->{
                data.add(Namemolde(UnitsEnum.AR_M))
            }

            3->{
                data.add(Namemolde(UnitsEnum.AR_FM))
            }
            4->{
                data.add(Namemolde(UnitsEnum.AR_LM))
            }
            5->{
                data.add(Namemolde(UnitsEnum.AR_HM))
            }
            6->{
                data.add(Namemolde(UnitsEnum.AR_CM))
            }
            7->{
                data.add(Namemolde(UnitsEnum.AR_Q))
            }
            8->{
                data.add(Namemolde(UnitsEnum.AR_YM))
            }
            9->{
                data.add(Namemolde(UnitsEnum.AR_YL))
            }
            10->{
                data.add(Namemolde(UnitsEnum.AR_YC))
            }



        }
        adpter.notifyDataSetChanged()
    }

    /**
     * Sends the input value and the current source unit to the adapter and redraws every row. It
     * does nothing while the box is empty, leaving the adapter's last number in place.
     */
    fun setdata() {
        var edinput = findViewById<EditText>(R.id.edinput)
        if (!TextUtils.isEmpty(edinput.text)) {
                    adpter.setNum(findViewById<EditText>(R.id.edinput).text.toString().toDoubleOrNull() ?: return)
                    adpter.setEnums(unitsenum)
                    adpter.notifyDataSetChanged()
                }

    }
}
