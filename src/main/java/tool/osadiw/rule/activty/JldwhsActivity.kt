package tool.osadiw.rule.activty

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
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
import tool.osadiw.rule.util.UnitConversion
import tool.osadiw.rule.util.Utils
import tool.osadiw.rule.view.DividerItemDecoration

/**
 * Mass-unit converter screen: the user types a number, picks the unit it is in, and picks which
 * units to list. The RecyclerView shows one row per listed unit, and the adapter is given the
 * number and the source unit.
 */
class JldwhsActivity: AdActivity() {
	/**
	 * The popup most recently opened by either unit selector. Each tap builds a new one into this
	 * field, and the item listeners dismiss it through the field.
	 */
	private var mNormalPopup: QMUIPopup? = null
	/**
	 * Index chosen in the target-unit popup: 0 means all eight units, and 1 to 8 each select a
	 * single unit. getdata reads it to decide which rows to build.
	 */
	private var pos = 0

	/**
	 * Rows for the list. The adapter is built on this same list, so the clear and add calls in
	 * getdata change what it shows once it is notified.
	 */
	val data: ArrayList<Namemolde> = ArrayList()
	/**
	 * Source unit of the typed number, set from the unit popup. It starts at kilograms, which is
	 * also the first enum given to the adapter.
	 */
	private var unitsenum = UnitConversion.UnitsEnum.EG_KG
	val adpter = MeasuringAdapetr(data)
	override fun init() {
		findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("质量单位换算")
		findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener{ finish() }
		showSecondPageAd_TwoBanner(findViewById(R.id.bannerView), findViewById(R.id.bannerView2))
		val rv = findViewById<RecyclerView>(R.id.rv)
		rv.layoutManager = LinearLayoutManager(activity)
		rv.adapter = adpter
		// The data list is still empty here. Rows appear only after getdata runs, either from
		// typing or from a popup choice.
		adpter.setEnums(unitsenum)
		findViewById<RecyclerView>(R.id.rv).addItemDecoration(
			DividerItemDecoration(
				activity,
				0,
				Utils.dp2px(activity, 0.5f),
				resources.getColor(R.color.color_f1)
			)
		)
		findViewById<View>(R.id.tv_mb).setOnClickListener {
			// This local list of labels shadows the data field inside the listener, so
			// data[position] below reads a label, not a row.
			val data: MutableList<String> = ArrayList()
			// Index 0 is the all-units entry, which puts every unit one place later than in the
			// source popup and matches cases 1 to 8 of getdata.
			data.add("全部单位 ")
			data.add("吨（t）")
			data.add("千克（kg）")
			data.add("克（g）")
			data.add("毫克（mg）")
			data.add("微克（μg）")
			data.add("磅（lb）")
			data.add("盎司（oz）")
			data.add("克拉（ct）")
			val listPopupAdapter = ArrayAdapter(
				activity,
				R.layout.simple_list_item,
				data
			)
			val onItemClickListener: AdapterView.OnItemClickListener =
				AdapterView.OnItemClickListener { parent, itemView, position, id ->
					mNormalPopup?.dismiss()
					// Rows are rebuilt for the new target before setdata passes the number.
					// setdata notifies the adapter only when the input is non-empty.
					pos = position
					getdata()
					val tv = findViewById<TextView>(R.id.tv_mb)
					tv.setText(data[position])
					setdata()
				}
			// The popup is 150dp wide and 300dp high and is anchored to the tapped label by
			// show(it).
			mNormalPopup = QMUIPopups.listPopup(
				activity,
				QMUIDisplayHelper.dp2px(activity, 150),
				QMUIDisplayHelper.dp2px(activity, 300),
				listPopupAdapter,
				onItemClickListener
			)
				.animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
				.preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
				.shadow(true)
				.offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
				.skinManager(QMUISkinManager.defaultInstance(activity))
				.onDismiss(object : PopupWindow.OnDismissListener {
					override fun onDismiss() {
					}
				})
			mNormalPopup!!.show(it)
		}
		findViewById<View>(R.id.tv_dqdw).setOnClickListener {
			// Same units as the target popup but without the all-units entry, so kilograms sits at
			// index 1 here rather than 2.
			val data: MutableList<String> = ArrayList()
			data.add("吨（t）")
			data.add("千克（kg）")
			data.add("克（g）")
			data.add("毫克（mg）")
			data.add("微克（μg）")
			data.add("磅（lb）")
			data.add("盎司（oz）")
			data.add("克拉（ct）")
			val listPopupAdapter = ArrayAdapter(
				activity,
				R.layout.simple_list_item,
				data
			)
			val onItemClickListener: AdapterView.OnItemClickListener =
				AdapterView.OnItemClickListener { parent, itemView, position, id ->
					mNormalPopup?.dismiss()
					val tv = findViewById<TextView>(R.id.tv_dqdw)
					tv.setText(data[position])
					// Example: choosing "克（g）" gives position 2 and EG_G. A position outside 0 to
					// 7 leaves unitsenum unchanged, since there is no else branch.
					when(position){
						0-> unitsenum = UnitConversion.UnitsEnum.EG_T
						1-> unitsenum = UnitConversion.UnitsEnum.EG_KG
						2-> unitsenum = UnitConversion.UnitsEnum.EG_G
						3-> unitsenum = UnitConversion.UnitsEnum.EG_MG
						4-> unitsenum = UnitConversion.UnitsEnum.EG_UG
						5-> unitsenum = UnitConversion.UnitsEnum.EG_LB
						6-> unitsenum = UnitConversion.UnitsEnum.EG_OZ
						7-> unitsenum = UnitConversion.UnitsEnum.EG_CT
					}
					// setdata hands the new source unit to the adapter and notifies it. getdata
					// then rebuilds the rows for the unchanged pos.
					setdata()
					getdata()
				}
			mNormalPopup = QMUIPopups.listPopup(
				activity,
				QMUIDisplayHelper.dp2px(activity, 150),
				QMUIDisplayHelper.dp2px(activity, 300),
				listPopupAdapter,
				onItemClickListener
			)
				.animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
				.preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
				.shadow(true)
				.offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
				.skinManager(QMUISkinManager.defaultInstance(activity))
				.onDismiss(object : PopupWindow.OnDismissListener {
					override fun onDismiss() {
					}
				})
			mNormalPopup!!.show(it)
		}
		findViewById<EditText>(R.id.edinput).addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			}

			override fun afterTextChanged(s: Editable) {

				// Cleared input resets the adapter number to 0.0 and refreshes directly, because
				// setdata does nothing on empty text.
				if (TextUtils.isEmpty(s)) {
					adpter.setNum(0.0)
					adpter.notifyDataSetChanged()
				} else {
					// Non-empty input rebuilds the rows for the current target, then passes the
					// parsed number and the source unit.
					getdata()
					setdata()

				}
			}
		}
		)
	}

	/**
	 * Replaces the rows with those for pos: all eight units for 0, or one unit for 1 to 8. For
	 * example, pos 6 yields only pounds. Any other pos leaves the list empty. The adapter is
	 * notified here, so a pick shows its rows even while the input is empty.
	 */
	fun getdata() {
		data.clear()
		when (pos) {
			0 -> {
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_T))
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_KG))
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_G))
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_MG))
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_UG))
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_LB))
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_OZ))
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_CT))
			}
			1 -> {
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_T))
			}

			2 -> {
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_KG))
			}

			3 -> {
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_G))
			}

			4 -> {
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_MG))
			}

			5 -> {
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_UG))
			}

			6 -> {
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_LB))
			}

			7 -> {
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_OZ))
			}

			8 -> {
				data.add(Namemolde(UnitConversion.UnitsEnum.EG_CT))
			}

		}
		adpter.notifyDataSetChanged()

	}

	fun setdata() {
		if (!TextUtils.isEmpty(findViewById<EditText>(R.id.edinput).text)) {
			adpter.setNum(findViewById<EditText>(R.id.edinput).text.toString().toDoubleOrNull() ?: return)
			adpter.setEnums(unitsenum)
			adpter.notifyDataSetChanged()
		}
	}

	/**
	 * Layout whose views init looks up by id.
	 */
	override fun getContentViewId(): Int {
		return R.layout.activity_jldwhs
	}
}
