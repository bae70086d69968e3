/*
 * Feeds key codes and presses to a SecureKeyboardSpecialKeyListener over the platform's numeric
 * password keyboard. It checks how codes turn into characters, deletes or a rearrangement, and
 * when the key preview is shown. The anonymous subclass appends each character it receives and
 * writes '<' for each delete.
 */
package com.galvetia.securekeypad.input.listener

import android.content.res.Resources
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import keypad.SecureKeyboard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureKeyboardListenerTest {
    @Test
    fun keysReachTheListenerAsCharactersDeletesOrARearrangement() {
        val context = RuntimeEnvironment.getApplication()
        val keyboard = SecureKeyboard(context, Resources.getSystem().getIdentifier("password_kbd_numeric", "xml", "android"))
        val view = KeyboardView(context, null).apply { this.keyboard = keyboard }
        val typed = StringBuilder()
        val listener = object : SecureKeyboardSpecialKeyListener(view) {
            override fun onCharacter(primaryCode: Char) { typed.append(primaryCode) }
            override fun onDelete() { typed.append('<') }
        }
        fun codes() = keyboard.keys.map { it.codes[0] }

        listener.onKey('a'.code, null)
        // Typing 'b' with the view shifted must give 'B'.
        view.isShifted = true
        listener.onKey('b'.code, null)
        listener.onKey(Keyboard.KEYCODE_DELETE, null)
        // Codes -2 and -1 must add nothing to the typed text, as "aB<" shows.
        listener.onKey(-2, null)
        listener.onKey(-1, null)
        val before = codes()
        // Code -7 rearranges the keyboard: the sorted codes before and after must match, so the
        // same keys are kept, possibly in a different order.
        listener.onKey(-7, null)
        assertEquals("aB<", typed.toString())
        assertEquals(before.sorted(), codes().sorted())

        // The preview must be on after pressing '1' and off after code 32.
        listener.onPress('1'.code)
        assertTrue(view.isPreviewEnabled)
        listener.onPress(32)
        assertFalse(view.isPreviewEnabled)
    }
}
