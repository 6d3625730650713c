package org.zenvenix.creator.util

import android.text.InputFilter
import android.text.Spanned
import android.widget.EditText

/**
 * Empfaengt alle Eingaben und filtert fuehrende Leerzeichen heraus.
 * - Leerzeichen werden erst uebernommen, sobald es schon Text bzw. Buchstaben gibt
 * - ist das Eingabefeld leer, gelten Leerzeichen wieder als fuehrend
 */

class LeadingSpaceInputFilter(private val editText: EditText) : InputFilter {

    /**
     * Set once a non-whitespace character has been accepted. From then on whitespace is kept.
     */
    var hasContent = false
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // An empty field, or only blanks before the insertion point (the cursor at the start, or
        // all text selected and replaced), resets the state, so spaces typed there count as leading.
        if(editText.text.toString() == "" || dest?.subSequence(0, dstart)?.isBlank() == true) {
            hasContent = false
        }
        val sb = StringBuilder()
        // Works per inserted chunk. For example, pasting "  ab c" into an empty field keeps "ab
        // c".
        for (i in start until end) {
            val sourceChar = source[i]
            if (!Character.isWhitespace(sourceChar)) {
                sb.append(sourceChar)
                hasContent = true
            }
            if(Character.isWhitespace(sourceChar) && hasContent) {
                sb.append(sourceChar)
            }

        }
        return sb.toString()
    }
}
