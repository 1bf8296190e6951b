/*
 * Screen that converts a typed temperature and lists the results in a RecyclerView. Two popup
 * pickers set shared state: one picks which rows to show (`pos`) and one picks the input unit
 * (`unitsenum`). `getdata` rebuilds the `data` rows from `pos`, and `setdata` pushes the parsed
 * number and unit into the adapter. The picker listeners and the text watcher each call both
 * methods, so any change refreshes the list.
 */
package tool.osadiw.rule.activty

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.recyclerview.widget.LinearLayoutManager

import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopups

import kotlinx.android.synthetic.main.activity_temp.*

import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity
import tool.osadiw.rule.adapter.MeasuringAdapetr
import tool.osadiw.rule.entity.Namemolde
import tool.osadiw.rule.util.UnitConversion
import tool.osadiw.rule.util.Utils
import tool.osadiw.rule.view.DividerItemDecoration

class TempActivity : AdActivity() {
    override fun init() {
        topBar.setTitle("温度转换")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        rv.layoutManager = LinearLayoutManager(activity)
        rv.adapter = adpter
        adpter.setEnums(unitsenum)
        rv.addItemDecoration(
                DividerItemDecoration(
                        activity,
                        0,
                        Utils.dp2px(activity, 0.5f),
                        resources.getColor(R.color.white)
                )
        )
        // Row filter picker: index 0 shows every unit, and indexes 1 to 5 show a single unit, in
        // the same order as the `getdata` branches.
        tv_mb.setOnClickListener {


            var list = mutableListOf<String>()
            list.add("全部单位 ")
            list.add("摄氏(°C)")
            list.add("华氏(°F)")
            list.add("开氏(°K)")
            list.add("兰氏(°R)")
            list.add("列氏(°Re)")
            var adapter = ArrayAdapter<String>(activity, R.layout.simple_list_item, list)

            // Rows are rebuilt before the number is reapplied, so a new filter shows at once with
            // the current input.
            var listener = AdapterView.OnItemClickListener { parent, view, i, id ->
                if (mNormalPopup != null) mNormalPopup!!.dismiss()
                pos = i
                getdata()
                tv_mb.text = list[i]
                setdata()
            }



            // Both pickers store their popup in the same field, so each listener dismisses
            // whichever popup was opened last.
            mNormalPopup = QMUIPopups.listPopup(
                    activity,
                    QMUIDisplayHelper.dp2px(activity, 150),
                    QMUIDisplayHelper.dp2px(activity, 300),
                    adapter,
                    listener
            )
                    .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .shadow(true)
                    .offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
                    .skinManager(QMUISkinManager.defaultInstance(activity))
                    .onDismiss { }
                    .show(tv_mb)
        }
        tv_dqdw.setOnClickListener {


            var list = mutableListOf<String>()
            list.add("摄氏(°C)")
            list.add("华氏(°F)")
            list.add("开氏(°K)")
            list.add("兰氏(°R)")
            list.add("列氏(°Re)")
            var adapter = ArrayAdapter<String>(activity, R.layout.simple_list_item, list)

            // The index maps by position onto the enum entries, so the labels and the `when`
            // branches must stay in the same order.
            var listener = AdapterView.OnItemClickListener { parent, view, i, id ->
                if (mNormalPopup != null) mNormalPopup!!.dismiss()
                tv_dqdw.text = list[i]
                when (i) {
                    0 -> unitsenum = UnitConversion.UnitsEnum.SH_S
                    1 -> unitsenum = UnitConversion.UnitsEnum.HU_S
                    2 -> unitsenum = UnitConversion.UnitsEnum.KA_S
                    3 -> unitsenum = UnitConversion.UnitsEnum.LA_S
                    4 -> unitsenum = UnitConversion.UnitsEnum.LE_S
                }
                setdata()
                getdata()
            }



            mNormalPopup = QMUIPopups.listPopup(
                    activity,
                    QMUIDisplayHelper.dp2px(activity, 150),
                    QMUIDisplayHelper.dp2px(activity, 300),
                    adapter,
                    listener
            )
                    .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .shadow(true)
                    .offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
                    .skinManager(QMUISkinManager.defaultInstance(activity))
                    .onDismiss { }
                    .show(tv_dqdw)
        }
        edinput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Any non-empty text refreshes the rows. Clearing the field resets the adapter's
            // number to 0.00 and leaves the input unit unchanged.
            override fun afterTextChanged(edtable: Editable) {
                //输入框内的内容变化后会回调
                // 获取变化后的内容
                if (!TextUtils.isEmpty(edtable)) {
                    getdata()
                    setdata()
                }
                else{
                    adpter.setNum(0.00)
                    adpter.notifyDataSetChanged()
                }
            }
        })
    }
    /**
     * This is the same list instance handed to the adapter, so it is edited in place and never
     * reassigned.
     */
    val data: ArrayList<Namemolde> = ArrayList()
    private var mNormalPopup: QMUIPopup? = null
    /**
     * Row filter index from the first picker, where 0 means all units. It starts at 0.
     */
    var pos: Int = 0
    /**
     * Clears and refills `data` from `pos`, so repeated calls never duplicate rows. For example,
     * pos 3 leaves one row built from KA_S. An index outside 0 to 5 leaves the list empty.
     */
    fun getdata() {
        data.clear()
        when (pos) {
            0 -> {
                data.add(Namemolde(UnitConversion.UnitsEnum.SH_S))
                data.add(Namemolde(UnitConversion.UnitsEnum.HU_S))
                data.add(Namemolde(UnitConversion.UnitsEnum.KA_S))
                data.add(Namemolde(UnitConversion.UnitsEnum.LA_S))
                data.add(Namemolde(UnitConversion.UnitsEnum.LE_S))
            }
            1 -> data.add(Namemolde(UnitConversion.UnitsEnum.SH_S))
            2 -> data.add(Namemolde(UnitConversion.UnitsEnum.HU_S))
            3 -> data.add(Namemolde(UnitConversion.UnitsEnum.KA_S))
            4 -> data.add(Namemolde(UnitConversion.UnitsEnum.LA_S))
            5 -> data.add(Namemolde(UnitConversion.UnitsEnum.LE_S))
        }
        adpter.notifyDataSetChanged()
    }

    fun setdata() {
        if (!TextUtils.isEmpty(edinput.text)) {
            adpter.setNum(edinput.text.toString().toDoubleOrNull() ?: return)
            adpter.setEnums(unitsenum)
            adpter.notifyDataSetChanged()
        }
    }

    /**
     * Kotlin runs property initializers in declaration order. `data` is declared above this line,
     * so the adapter receives the initialised list.
     */
    val adpter: MeasuringAdapetr = MeasuringAdapetr(data)
    /**
     * Input unit passed to the adapter. It is changed only by the unit picker and starts as SH_S,
     * the first picker entry.
     */
    private var unitsenum = UnitConversion.UnitsEnum.SH_S
    override fun getContentViewId(): Int = R.layout.activity_temp
}
