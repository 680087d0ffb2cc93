/*
 * Adapts a lambda to TextWatcher, passing the watched EditText's current text on each change.
 */
package com.motorola.ptt.report.view

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class NewReportActivityOnTextChangedClosure internal constructor(
    private val onChange: (String) -> Unit,
    private val text: EditText
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) { }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Reads the field's whole text instead of the changed segment s, so the callback always
        // gets the complete value.
        onChange(text.text.toString())
    }
}
