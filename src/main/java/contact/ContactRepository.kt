/*
 * One query reads every data row of every contact, sorted by display name. The rows are folded
 * into one ContactInfo per contact id, and the search then filters those.
 */
package contact

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import java.util.Locale

/**
 * Reads the device's contacts for GET_CONTACT: one entry per contact whose phone numbers
 * (search_type "phone") or name (any other type) contain the search text; an empty text finds all.
 */
object ContactRepository {

    /**
     * contactUid is the contact id; contactBoxId is the raw contact id of the first row read for
     * it.
     */
    class ContactInfo(val contactUid: String, val contactBoxId: String, val fullName: String) {
        var mobileNumber = ""
        var companyTelephone = ""
        var faxNumber = ""
        var email = ""
        var companyName = ""
        var department = ""
    }

    fun searchContacts(context: Context, searchType: String, searchText: String): List<ContactInfo> {
        // Insertion order keeps the query's display-name order in the result.
        val contacts = LinkedHashMap<String, ContactInfo>()
        val projection = arrayOf(Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE,
                Data.DATA1, Phone.TYPE, Organization.DEPARTMENT)
        context.contentResolver.query(Data.CONTENT_URI, projection, null, null, Data.DISPLAY_NAME)?.use { c ->
            while (c.moveToNext()) {
                // The first row for a contact creates its entry; later rows only fill in fields.
                val info = contacts.getOrPut(c.getString(0)) { ContactInfo(c.getString(0), c.getString(1), c.getString(2) ?: "") }
                val value = c.getString(4) ?: ""
                when (c.getString(3)) {
                    // Only mobile, work and work-fax numbers are kept; when a contact has two of
                    // one kind, the last row read wins.
                    Phone.CONTENT_ITEM_TYPE -> when (c.getInt(5)) {
                        Phone.TYPE_MOBILE -> info.mobileNumber = value
                        Phone.TYPE_WORK -> info.companyTelephone = value
                        Phone.TYPE_FAX_WORK -> info.faxNumber = value
                    }
                    Email.CONTENT_ITEM_TYPE -> info.email = value
                    Organization.CONTENT_ITEM_TYPE -> {
                        info.companyName = value
                        info.department = c.getString(6) ?: ""
                    }
                }
            }
        }
        val text = searchText.lowercase(Locale.getDefault())
        // Phone search compares digits only: "010-1234" becomes "0101234" and matches a stored
        // "010 1234 5678".
        val digits = searchText.filter { it.isDigit() }
        return contacts.values.filter {
            if (searchType == "phone") {
                // With no digits in the text every contact matches, even one without numbers,
                // since any string contains "".
                listOf(it.mobileNumber, it.companyTelephone, it.faxNumber).any { n -> n.filter { d -> d.isDigit() }.contains(digits) }
            } else it.fullName.lowercase(Locale.getDefault()).contains(text)
        }
    }
}
