/*
 * Acts as a TextWatcher that passes an EditText's whole current text to a callback on every
 * change, ignoring the before and after notifications.
 */
package com.motorola.ptt.schedule.task.management.view

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class TaskCreationActivityOnTextChangedClosure(
    private val onChange: (String) -> Unit,
    private val editText: EditText,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) = Unit

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Reads the field itself rather than s, so onChange always gets the full text, not just
        // the changed range.
        editText.text.toString().let(onChange)
    }
}
