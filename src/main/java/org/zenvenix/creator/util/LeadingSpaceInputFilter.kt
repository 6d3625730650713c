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
     * Whether non-blank text comes before the insertion point, or a non-whitespace character of
     * the inserted text has been accepted. From then on whitespace is kept.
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
        // An empty field resets the state, so spaces typed into it again count as leading.
        if(editText.text.toString() == "") {
            hasContent = false
        }
        // Otherwise the text before the insertion point decides, so spaces typed at the start or
        // over text selected from the start count as leading too.
        dest?.let { hasContent = it.subSequence(0, dstart).isNotBlank() }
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
