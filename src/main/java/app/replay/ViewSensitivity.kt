/*
 * Decides whether a view's content counts as sensitive, judging by the view's type and, for edit
 * texts, by the class and variation bits of their input type.
 */
package app.replay

import android.text.InputType
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.EditText

internal object ViewSensitivity {

    // Surfaces are always masked; edit texts only when their input type hints at phone numbers, passwords or e-mails
    fun isSensitive(view: View): Boolean {
        return when {
            view is SurfaceView || view is TextureView -> true
            view is EditText && isSensitiveEditText(view) -> true
            else -> false
        }
    }

    private fun isSensitiveEditText(view: EditText): Boolean {
        // inputType packs a class and a variation into separate bit ranges, and masking isolates
        // each; a text password field gives TYPE_CLASS_TEXT and TYPE_TEXT_VARIATION_PASSWORD.
        val inputClass = view.inputType and InputType.TYPE_MASK_CLASS
        val variation = view.inputType and InputType.TYPE_MASK_VARIATION
        // Variation values mean something only within their class, so each is paired with a class
        // check; phone fields match on class alone, whatever their variation.
        return inputClass == InputType.TYPE_CLASS_PHONE ||
                inputClass == InputType.TYPE_CLASS_TEXT && variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD ||
                inputClass == InputType.TYPE_CLASS_TEXT && variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                inputClass == InputType.TYPE_CLASS_TEXT && variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                inputClass == InputType.TYPE_CLASS_TEXT && variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                inputClass == InputType.TYPE_CLASS_TEXT && variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
    }
}
