/*
 * Drives a volume conversion screen: the user types a number, picks a source unit in one popup and
 * a set of target rows in another, and a list shows the results. Both popups and the text watcher
 * feed into getdata, which rebuilds the shared data list of target units, and setdata, which
 * pushes the parsed number and source unit into the adapter. The adapter holds data by reference,
 * so rows change by mutating that list and then calling notifyDataSetChanged. The list stays empty
 * until a unit is picked or text is entered, because init never calls getdata.
 */
package tool.osadiw.rule.activty

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopups

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_volume.*

import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity
import tool.osadiw.rule.adapter.MeasuringAdapetr
import tool.osadiw.rule.entity.Namemolde
import tool.osadiw.rule.util.UnitConversion
import tool.osadiw.rule.util.Utils
import tool.osadiw.rule.view.DividerItemDecoration

class VolumeActivity :AdActivity(){
    /**
     * Row list handed to the adapter at construction; getdata clears and refills this same
     * instance rather than replacing it, so the adapter keeps seeing the current rows.
     */
    val data=ArrayList<Namemolde>()
    /**
     * Index of the last entry picked in the tv_mb popup; 0 shows all ten units, and 1 to 10 show
     * one unit each, in the popup's order.
     */
    private var pos:Int=0
    /**
     * Source unit of the typed number; it starts as VO_M and is copied into the adapter in init
     * and in every setdata call that parses.
     */
    private var unitsenum=UnitConversion.UnitsEnum.VO_M

    val adpter=MeasuringAdapetr(data)

    /**
     * Holds whichever popup was built last; both pickers overwrite it, and item clicks dismiss
     * through it.
     */
    private var mNormalPopup: QMUIPopup? = null

    override fun init() {
        topBar.setTitle("体积单位换算")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        rv.setLayoutManager(LinearLayoutManager(activity))
        rv.setAdapter(adpter)
        adpter.enums=unitsenum
        rv.addItemDecoration(
            DividerItemDecoration(
                activity,
                0,
                Utils.dp2px(activity,0.5f),
                resources.getColor(R.color.color_f1)
            )
        )


        // Target picker with eleven entries: entry 0 stands for all units, and the rest line up
        // with getdata cases 1 to 10.
        tv_mb.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                var list= ArrayList<String>()
                list.add("全部单位 ")
                list.add("立方千米（km）")
                list.add("立方米（m）")
                list.add("立方分米（dm）")
                list.add("立方厘米（cm）")
                list.add("立方毫米（mm³）")
                list.add("升（l）")
                list.add("英制加仑（uk gal）")
                list.add("美制加仑（us gal）")
                list.add("美制液体盎司（oz）")
                list.add("英制液体盎司（oz）")
                var  adapte= ArrayAdapter(activity, R.layout.simple_list_item, list);
                var listener=object :AdapterView.OnItemClickListener{
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        if (mNormalPopup != null) {
                            mNormalPopup!!.dismiss()
                        }
                        // pos is stored before getdata so the rebuild uses the new choice; setdata
                        // then reapplies the current number, if it parses, to the new rows.
                        pos=position
                        getdata()
                        findViewById<TextView>(R.id.tv_mb).setText(list.get(position))
                        setdata()
                    }
                }
                mNormalPopup = QMUIPopups.listPopup(activity, QMUIDisplayHelper.dp2px(activity, 150)
                    , QMUIDisplayHelper.dp2px(activity, 300)
                    ,adapte,listener).animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER).preferredDirection(
                    QMUIPopup.DIRECTION_BOTTOM).shadow(true)
                    .offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
                    .skinManager(QMUISkinManager.defaultInstance(activity))
                    .onDismiss(PopupWindow.OnDismissListener {  })
                mNormalPopup!!.show(v)
            }

        })
        // Source picker with ten entries and no all-units option, so position n maps to the unit
        // at getdata case n+1.
        tv_dqdw.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                var list= ArrayList<String>()
                list.add("立方千米（km）")
                list.add("立方米（m）")
                list.add("立方分米（dm）")
                list.add("立方厘米（cm）")
                list.add("立方毫米（mm³）")
                list.add("升（l）")
                list.add("英制加仑（uk gal）")
                list.add("美制加仑（us gal）")
                list.add("美制液体盎司（oz）")
                list.add("英制液体盎司（oz）")
                var  adapte= ArrayAdapter(activity, R.layout.simple_list_item, list);
                var listener=object :AdapterView.OnItemClickListener{
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        if (mNormalPopup != null) {
                            mNormalPopup!!.dismiss()
                        }
                        findViewById<TextView>(R.id.tv_dqdw).setText(list.get(position))
                        // For example, picking position 3 sets VO_CM, and the typed number is then
                        // read as that unit.
                        when(position)
                        {
                            0 ->  unitsenum=UnitConversion.UnitsEnum.VO_KM
                            1 ->  unitsenum=UnitConversion.UnitsEnum.VO_M
                            2 ->  unitsenum=UnitConversion.UnitsEnum.VO_FM
                            3 ->  unitsenum=UnitConversion.UnitsEnum.VO_CM
                            4 ->  unitsenum=UnitConversion.UnitsEnum.VO_HM
                            5 ->  unitsenum=UnitConversion.UnitsEnum.VO_L
                            6 ->  unitsenum=UnitConversion.UnitsEnum.VO_UKGAL
                            7 ->  unitsenum=UnitConversion.UnitsEnum.VO_USGAL
                            8 ->  unitsenum=UnitConversion.UnitsEnum.VO_MOZ
                            9 ->  unitsenum=UnitConversion.UnitsEnum.VO_YOZ
                            10 ->  unitsenum=UnitConversion.UnitsEnum.VO_YOZ
                        }
                        // setdata runs before getdata here, so the adapter gets the new unit first
                        // and the row rebuild then notifies with that unit already in place.
                        setdata()
                        getdata()
                    }
                }
                mNormalPopup = QMUIPopups.listPopup(activity, QMUIDisplayHelper.dp2px(activity, 150)
                    , QMUIDisplayHelper.dp2px(activity, 300)
                    ,adapte,listener).animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER).preferredDirection(
                    QMUIPopup.DIRECTION_BOTTOM).shadow(true)
                    .offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
                    .skinManager(QMUISkinManager.defaultInstance(activity))
                    .onDismiss(PopupWindow.OnDismissListener {  })
                mNormalPopup!!.show(v)
            }

        })

        edinput.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Any non-empty text refreshes rows and values; on the first keystroke, with pos
                // still 0, this is what fills all ten rows.
                if (!TextUtils.isEmpty(s))
                {
                    getdata()
                    setdata()
                }
                else
                {
                    // Clearing the field keeps the current rows but resets their number to 0.0.
                    adpter.setNum(0.0)
                    adpter.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    /**
     * Rebuilds data from pos alone; it does not touch the number or the unit, so callers pair it
     * with setdata. A pos outside 0 to 10 leaves the list empty.
     */
    fun getdata(){
           data.clear()
            when(pos)
            {
                0 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_KM))
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_M))
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_FM))
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_CM))
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_HM))
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_L))
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_UKGAL))
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_USGAL))
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_MOZ))
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_YOZ))
                }
                1 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_KM))
                }
                2 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_M))
                }
                3 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_FM))
                }
                4 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_CM))
                }
                5 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_HM))
                }
                6 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_L))
                }
                7 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_UKGAL))
                }
                8 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_USGAL))
                }
                9 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_MOZ))
                }
                //Oz
                10 ->{
                    data.add(Namemolde(UnitConversion.UnitsEnum.VO_YOZ))
                }
            }
            // Notifies even when only the row set changed, so the shown values follow the
            // adapter's current num and enums.
            adpter.notifyDataSetChanged()

    }
    /**
     * Copies the typed number and source unit into the adapter and redraws; empty text changes
     * nothing.
     */
    fun setdata(){
        if (!TextUtils.isEmpty(edinput.getText()))
        {

            // Text that does not parse as a double, such as "." or "-", returns here before enums
            // is set or notify runs, so the adapter keeps its previous number; "2.5" sets num to
            // 2.5.
            adpter.num=edinput.getText().toString().toDoubleOrNull() ?: return
            adpter.enums=unitsenum
            adpter.notifyDataSetChanged()
        }
    }
    /**
     * Layout id supplied to the AdActivity base class.
     */
    override fun getContentViewId(): Int {
        return R.layout.activity_volume
    }
}
