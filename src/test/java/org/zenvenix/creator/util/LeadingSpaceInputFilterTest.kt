/*
 * Checks that LeadingSpaceInputFilter, which is handed its own EditText, drops leading spaces only
 * while the field's text is empty.
 */
package org.zenvenix.creator.util

import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeadingSpaceInputFilterTest {
    private val editText = EditText(RuntimeEnvironment.getApplication()).apply {
        filters = arrayOf(LeadingSpaceInputFilter(this))
    }

    @Test
    fun leadingSpacesAreDroppedUntilTheFieldHasTextAndAgainOnceItIsEmpty() {
        editText.setText("  ab c")
        assertEquals("ab c", editText.text.toString())
        // The field already holds text, so "  d" keeps its spaces, giving "ab c  d".
        editText.append("  d")
        assertEquals("ab c  d", editText.text.toString())
        editText.setText("")
        editText.append(" x")
        assertEquals("x", editText.text.toString())
    }
}
