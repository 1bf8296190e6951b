/*
 * Fakes the contacts provider. install registers it under ContactsContract.AUTHORITY. Every query,
 * whatever its uri, selection or order, returns the same four rows, with the columns in the order
 * of the projection.
 */
package tool.osadiw.rule

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.Robolectric

/**
 * The phone's contacts, as its provider answers a query of phone numbers: Alice's 123456 is stored
 * twice, once written with spaces.
 */
class PhoneContacts : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        // TransferTest sees "123456" only once among the rows, so the app merges the spaced copy
        // with the plain one.
        val rows = listOf(arrayOf("Alice", "123 456"), arrayOf("Alice", "789"), arrayOf("Alice", "123456"), arrayOf("Bob", "555"))
        return MatrixCursor(projection).apply {
            rows.forEach { (name, number) ->
                addRow(projection!!.map {
                    when (it) {
                        ContactsContract.Contacts.DISPLAY_NAME -> name
                        // Every row is reported as a phone-number row, and any other requested
                        // column gets 1.
                        Phone.NUMBER -> number
                        Phone.MIMETYPE -> Phone.CONTENT_ITEM_TYPE
                        else -> 1
                    }
                })
            }
        }
    }

    /**
     * Writes are ignored: insert gives null, and delete and update report 0 rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        fun install() {
            Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        }
    }
}
