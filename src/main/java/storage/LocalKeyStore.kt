/*
 * Stores three private SharedPreferences strings per project/segment pair, each key prefixed
 * "project/segment/". Writes go through apply, so they are saved in the background.
 */
package storage

import android.content.Context
import app.model.Entry

/** The entry key (with its port and sticky value) held for each project and segment. */
object LocalKeyStore {
    private fun prefs(context: Context) = context.getSharedPreferences("quavifen_keys", Context.MODE_PRIVATE)

    fun saveKeys(context: Context, projectKey: String, segmentKey: String, entry: Entry) {
        val id = "$projectKey/$segmentKey"
        // A null port or sticky value stores null, which SharedPreferences treats as removing that
        // entry.
        prefs(context).edit().putString("$id/key", entry.nfKey)
            .putString("$id/port", entry.nfPort?.toString()).putString("$id/sticky", entry.nfSticky).apply()
    }

    fun getKeys(context: Context, projectKey: String, segmentKey: String): Entry? {
        val id = "$projectKey/$segmentKey"
        val prefs = prefs(context)
        // Without a stored key there is no entry, whatever port or sticky values remain.
        val key = prefs.getString("$id/key", null) ?: return null
        return Entry(key, prefs.getString("$id/port", null)?.toInt(), prefs.getString("$id/sticky", null))
    }

    fun removeKeys(context: Context, projectKey: String, segmentKey: String) {
        val id = "$projectKey/$segmentKey"
        prefs(context).edit().remove("$id/key").remove("$id/port").remove("$id/sticky").apply()
    }
}
