/*
 * Custom ConstraintLayout that inflates a dialog button layout into itself and shows a label read
 * from its XML attribute, which setText can replace later.
 */
package com.motorola.ptt.dialogs.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.motorola.ptt.R

class ThemeDialogButton constructor(
    context: Context,
    attrs: AttributeSet? = null): ConstraintLayout(context, attrs) {

    init {
        inflate(context, R.layout.custom_dialog_button, this as ViewGroup)

        // Without attributes, such as when built in code, the label stays unset until setText is
        // called.
        attrs?.let {
            val styledAttributes = context.obtainStyledAttributes(
                it, R.styleable.ThemeDialogButton, 0, 0)
            // Index 0 is the first attribute declared in the ThemeDialogButton styleable.
            val textButton = styledAttributes.getString(0)
            findViewById<TextView>(R.id.text_view_button).text = textButton
            // Recycling must follow every read from the TypedArray.
            styledAttributes.recycle()
        }
    }

    fun setText(textButton: String) {
       findViewById<TextView>(R.id.text_view_button).text = textButton
    }

    // Bare layout with no inflated content.
    class EmptyDialogButton(
        context: Context,
        attrs: AttributeSet? = null): ConstraintLayout(context, attrs)
}
