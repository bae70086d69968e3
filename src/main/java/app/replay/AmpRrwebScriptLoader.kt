/*
 * Reads the amp-rrweb.js asset into one string on every call, closing the reader afterwards.
 */
package app.replay

import android.content.Context

class AmpRrwebScriptLoader(private val context: Context) : Function0<String> {
    override fun invoke(): String {
        return context.assets.open("amp-rrweb.js")
            .bufferedReader()
            .use { it.readText() }
    }
}
