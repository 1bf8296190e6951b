/*
 * Lets the user pick phone numbers from the device contacts and sends the chosen ones as JSON to
 * an address returned by ScanActivity. Once both contacts permissions are granted, loadData reads
 * every phone row on a worker thread into contacts, grouped by display name, and copies each row
 * into checkContacts, so every number starts selected. showData then builds one list section per
 * name, with a checkbox for each number. Row taps keep checkContacts in step with the checkboxes.
 * The "完成" button launches ScanActivity, and a non-empty ipAddress result is stored in
 * ThisUtils.sendAddress before send hands the serialised selection to ThisUtils.SendContacts.
 */
package tool.osadiw.rule.activty

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.ContactsContract
import android.view.View
import android.widget.CheckBox
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.google.gson.Gson
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.quexin.pickmedialib.utils.permission.MyPermissionsUtils
import tool.osadiw.rule.R
import tool.osadiw.rule.ad.AdActivity
import tool.osadiw.rule.entity.ContactsModel
import tool.osadiw.rule.util.ThisUtils

class PickerContactsActivity : AdActivity() {

    /**
     * Holds every phone row read by loadData, keyed by display name, and drives the sections built
     * by showData.
     */
    private val contacts = HashMap<String, ArrayList<ContactsModel>>()
    /**
     * Holds the current selection, keyed the same way as contacts; a name is removed once its last
     * number is unchecked, so an empty map means nothing is selected.
     */
    private val checkContacts = HashMap<String, ArrayList<ContactsModel>>()

    // 扫描结果回调，须在页面启动前注册
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultCallback<ActivityResult> {
            // A cancelled scan, a missing data intent or an empty ipAddress leaves sendAddress
            // unchanged and sends nothing.
            if (it.resultCode == Activity.RESULT_OK && it.data != null) {
                val ipAddress = it.data!!.getStringExtra("ipAddress")
                if (!ipAddress.isNullOrEmpty()) {
                    // Set before send() because SendContacts receives only the JSON, so the target
                    // address travels through this shared field.
                    ThisUtils.sendAddress = ipAddress
                    send()
                }
            }
        })

    override fun getContentViewId() = R.layout.activity_picker_contacts

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("选择联系人")

        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        findViewById<QMUITopBarLayout>(R.id.topBar).addRightTextButton("完成", R.id.topbar_right_btn).setOnClickListener {
            complete()
        }

        // Contacts load only after both permissions are granted; otherwise the empty view offers to
        // grant them.
        MyPermissionsUtils.requestPermissionsTurn(activity, "添加联系人",
            object : MyPermissionsUtils.HavePermissionListener {

                override fun noPermission() {
                    this@PickerContactsActivity.noPermission()
                }

                override fun havePermission() {
                    loadData()
                }

            }, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }

    private fun loadData() {
        Thread {
            val contactArray = arrayOf(
                ContactsContract.Contacts.DISPLAY_NAME,// 用户名
                ContactsContract.CommonDataKinds.Phone.NUMBER,// 电话号码
                ContactsContract.Contacts.NAME_RAW_CONTACT_ID,// id
                ContactsContract.Contacts.Data.MIMETYPE,// 数据类型
            )
            // Queries the phone-number table rather than the contacts table, so a contact with two
            // numbers yields two rows and therefore two models under one name key; there is no
            // selection or sort order.
            val cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                contactArray,
                null,
                null,
                null
            )
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val model = ContactsModel()
                    val name =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))// 用户名
                    model.name = name
                    val number =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))// 电话号码
                    // Strips spaces, so "138 0000 0000" becomes "13800000000"; this is also the
                    // text shown in the list row.
                    model.content = number.replace(" ", "")
                    val type =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE))// 数据类型
                    model.mimeType = type
                    // Repeated rows for a name are skipped by ArrayList.contains, which compares
                    // models with their equals.
                    if (contacts.containsKey(model.name)) {
                        if (!contacts[model.name]!!.contains(model))
                            contacts[model.name]?.add(model)
                    } else {
                        val list = ArrayList<ContactsModel>()
                        list.add(model)
                        contacts[model.name] = list
                    }
                    // Mirrors the block above, so the selection starts out equal to the full list
                    // and matches the checkboxes that showData creates already checked.
                    if (checkContacts.containsKey(model.name)) {
                        if (!checkContacts[model.name]!!.contains(model))
                            checkContacts[model.name]?.add(model)
                    } else {
                        val list = ArrayList<ContactsModel>()
                        list.add(model)
                        checkContacts[model.name] = list
                    }
                }
                cursor.close()
                // The empty view is a UI element, so its visibility is switched on the main thread
                // after the cursor has been read to the end.
                runOnUiThread {
                    if (contacts.isNotEmpty()) {
                        findViewById<QMUIEmptyView>(R.id.empty_contacts).hide()
                    } else {
                        findViewById<QMUIEmptyView>(R.id.empty_contacts).show(false, "暂无联系人！",
                            null, null, null)
                    }
                }

                if (contacts.isNotEmpty())
                    showData()
            }
        }.start()
    }

    /**
     * Adds sections in the HashMap's iteration order, so they are not sorted by name. Each number
     * becomes an item whose custom accessory is a checkbox that starts checked.
     */
    private fun showData() {
        val context: Context = this
        val size = QMUIDisplayHelper.dp2px(context, 16)
        for (contact in contacts) {
            val section =
                QMUIGroupListView.newSection(context).setTitle(contact.key)
                    .setMiddleSeparatorInset(size, size)

            for (info in contact.value) {
                val itemView =
                    findViewById<QMUIGroupListView>(R.id.groupListView).createItemView(info.content)
                itemView.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM
                val checkBox = CheckBox(context)
                checkBox.isChecked = true
                // The checkbox ignores taps itself; the row listener from getItemListener toggles
                // it, which keeps the box and checkContacts in step.
                checkBox.isClickable = false
                checkBox.clearFocus()
                checkBox.setBackgroundColor(Color.TRANSPARENT)
                itemView.addAccessoryCustomView(checkBox)
                section.addItemView(itemView, getItemListener(checkBox, info))
            }
            // Only attaching the finished section to the group list view is posted to the main
            // thread; the items are created and configured before this.
            runOnUiThread {
                section.addTo(findViewById<QMUIGroupListView>(R.id.groupListView))
            }
        }
    }

    /**
     * Flips the checkbox, then updates checkContacts to match. Checking appends the model under
     * its name, creating the list if needed. Unchecking removes the model and drops the name when
     * its list is empty, so complete() only needs to test whether the map is empty.
     */
    private fun getItemListener(cb: CheckBox, contact: ContactsModel) =
        View.OnClickListener {
            cb.isChecked = !cb.isChecked
            if (cb.isChecked) {
                if (!checkContacts.containsKey(contact.name))
                    checkContacts[contact.name] = ArrayList()
                checkContacts[contact.name]!!.add(contact)
            } else {
                checkContacts[contact.name]?.remove(contact)
                if (checkContacts[contact.name]!!.isEmpty()) {
                    checkContacts.remove(contact.name)
                }
            }
        }

    /**
     * Runs when the permission request is refused; the button opens the system permission page for
     * both permissions, and turnSystemPermissionBack reloads the data on return.
     */
    private fun noPermission() {
        findViewById<QMUIEmptyView>(R.id.empty_contacts).show(false, "未授予访问联系人权限，无法选择联系人",
            "", "去授权",
            View.OnClickListener {
                XXPermissions.startPermissionActivity(
                    this@PickerContactsActivity,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
                )
            })
    }

    /**
     * Loads data only if both read and write permissions are now granted; otherwise the empty view
     * keeps offering the button.
     */
    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        if (XXPermissions.isGranted(
                this,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
            )
        )
            loadData()
    }

    private fun complete() {
        if (checkContacts.isEmpty()) {
            Toast.makeText(this, "请选择联系人！", Toast.LENGTH_SHORT).show()
            return
        }
        // Sending waits for the scan result, and scanLauncher's callback then calls send().
        scanLauncher.launch(Intent(this, ScanActivity::class.java))
    }

    private fun send() {
        // Serialised before the worker starts, so it captures the selection at this moment; the
        // JSON is an object keyed by name, with arrays of models as values.
        val contacts = Gson().toJson(checkContacts)
        showLoading("发送中...")
        Thread {
            ThisUtils.SendContacts(
                contacts,
                object : ThisUtils.SendContactsListener {
                    override fun onSuccess() {
                        runOnUiThread {
                            hideLoading()
                            // Both outcomes end by finishing the activity. The dialog cannot be
                            // cancelled by back or an outside touch, so the user must press its
                            // button.
                            QMUIDialog.MessageDialogBuilder(mContext)
                                .setMessage("发送完成~")
                                .addAction("知道了", object : QMUIDialogAction.ActionListener {
                                    override fun onClick(dialog: QMUIDialog, index: Int) {
                                        dialog.dismiss()
                                        finish()
                                    }
                                })
                                .setCanceledOnTouchOutside(false)
                                .setCancelable(false)
                                .show()
                        }
                    }

                    override fun onFail() {
                        runOnUiThread {
                            hideLoading()
                            QMUIDialog.MessageDialogBuilder(mContext)
                                .setMessage("发送失败！请检查两台设备是否在同一网络下！")
                                .addAction("知道了", object : QMUIDialogAction.ActionListener {
                                    override fun onClick(dialog: QMUIDialog, index: Int) {
                                        dialog.dismiss()
                                        finish()
                                    }
                                })
                                .setCanceledOnTouchOutside(false)
                                .setCancelable(false)
                                .show()
                        }
                    }
                })
        }.start()
    }
}
