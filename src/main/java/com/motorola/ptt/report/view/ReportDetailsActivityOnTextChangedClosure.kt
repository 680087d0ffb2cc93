/*
 * Adapts a string callback to a TextWatcher, passing the field's whole current text on every
 * change and ignoring the before and after hooks.
 */
package com.motorola.ptt.report.view

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class ReportDetailsActivityOnTextChangedClosure(
    private val onChange: (String) -> Unit,
    private val text: EditText
): TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
        onChange(text.text.toString())

    override fun afterTextChanged(s: Editable?) = Unit
}
