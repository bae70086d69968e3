// Stand-in for the device's contacts provider (authority ContactsContract.AUTHORITY, the Contacts
// app's data), which the Robolectric host lacks. It keeps raw contacts and their data rows in an
// in-memory SQLite database and answers the URIs the app uses: contacts, contacts/<id>, data,
// data/phones and raw_contacts, with ContactsContract's column names (a contact is its one raw
// contact). A StructuredName row sets the contact's display name. The host registers it under the
// authority before the app reads contacts.
package contactsprovider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, " +
                "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)")
        db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name FROM raw_contacts")
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, display_name FROM data " +
                "JOIN raw_contacts ON raw_contacts._id = raw_contact_id")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val path = uri.pathSegments
        val builder = SQLiteQueryBuilder()
        builder.tables = if (path[0] == "data") "data_view" else path[0]
        if (path[0] == "contacts" && path.size > 1) builder.appendWhere("_id = " + ContentUris.parseId(uri))
        if (path[0] == "data" && path.getOrNull(1) == "phones") {
            return builder.query(db, projection, and(selection, "mimetype = ?"), (selectionArgs ?: emptyArray()) + Phone.CONTENT_ITEM_TYPE, null, null, sortOrder)
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
    }

    private fun and(selection: String?, clause: String) = if (selection.isNullOrEmpty()) clause else "($selection) AND $clause"

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = uri.pathSegments[0]
        val id = db.insertOrThrow(table, "_id", values ?: ContentValues())
        // Only the data1 of a StructuredName row names the contact here, unlike the Android
        // contacts provider, which also builds the name from its given and family parts.
        if (table == "data" && values?.getAsString("mimetype") == StructuredName.CONTENT_ITEM_TYPE) {
            db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?", arrayOf(values.getAsString("data1"), values.getAsString("raw_contact_id")))
        }
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Gives null for every URI, unlike the Android contacts provider, which returns the MIME type
     * of a contact or data item.
     */
    override fun getType(uri: Uri): String? = null
    /**
     * Changes nothing and reports 0 rows, unlike the Android provider, which updates the matching
     * rows and returns their count.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    /**
     * Deletes nothing and reports 0, unlike the Android provider, which removes the matching rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
