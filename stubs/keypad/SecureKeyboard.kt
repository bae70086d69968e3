// Stand-in for the secure keypad library's SecureKeyboard (not served anywhere): a Keyboard whose
// key arrangement can be shuffled, the one member that the securekeypad listeners call.
package keypad

import android.content.Context
import android.inputmethodservice.Keyboard

open class SecureKeyboard(context: Context, xmlLayoutResId: Int) : Keyboard(context, xmlLayoutResId) {
    /** Shuffles the character keys (codes above space) among their places; other keys stay. */
    fun rearrangeKeys() {
        val characterKeys = keys.filter { it.codes.isNotEmpty() && it.codes[0] > ' '.code }
        val faces = characterKeys.map { Triple(it.codes, it.label, it.icon) }.shuffled()
        characterKeys.zip(faces).forEach { (key, face) ->
            key.codes = face.first
            key.label = face.second
            key.icon = face.third
        }
    }
}
