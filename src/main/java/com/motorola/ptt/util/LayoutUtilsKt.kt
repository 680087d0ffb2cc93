/*
 * These EditText extensions turn the right compound drawable into a clear button. A touch listener
 * detects taps in the right padding strip, and a text watcher reports the finished text.
 * makeClearableEditText wires the two together so the icon shows only while there is text. The
 * two-argument overload reuses the drawable already at the right slot and does nothing if none is
 * set.
 */
package com.motorola.ptt.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

private const val COMPOUND_DRAWABLE_RIGHT_INDEX = 2

fun EditText.onRightDrawableClicked(onClicked: (view: EditText) -> Unit) {
    this.setOnTouchListener { v, event ->
        var hasConsumed = false
        if (v is EditText) {
            // totalPaddingRight includes the drawable's width, so any touch in that strip counts;
            // for example, width 300 with totalPaddingRight 60 accepts x >= 240.
            if (event.x >= v.width - v.totalPaddingRight) {
                if (event.action == MotionEvent.ACTION_UP) {
                    onClicked(this)
                }
                // Every event in the strip is consumed, not just ACTION_UP, so taps there never
                // reach the field's normal touch handling; touches elsewhere return false and fall
                // through.
                hasConsumed = true
            }
        }
        hasConsumed
    }
}

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    })
}

fun EditText.makeClearableEditText(onIsNotEmpty: (() -> Unit)?, onCanceled: (() -> Unit)?, clearDrawable: Drawable) {
    // setCompoundDrawables draws with the drawable's current bounds, so clearDrawable needs bounds
    // already set to be visible.
    val updateRightDrawable = {
        this.setCompoundDrawables(null, null, if (this.text.length > 0) clearDrawable else null, null)
    }
    // Runs once up front so the icon matches any text present before the watcher is attached.
    updateRightDrawable()
    this.afterTextChanged {
        if (it.length > 0) onIsNotEmpty?.invoke()
        updateRightDrawable()
    }

    this.onRightDrawableClicked {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        this.text.clear()
        this.setCompoundDrawables(null, null, null, null)
        onCanceled?.invoke()
        this.requestFocus()
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

fun EditText.makeClearableEditText(onIsNotEmpty: (() -> Unit)?, onCleared: (() -> Unit)?) {
    // Compound drawables come in left, top, right, bottom order, so index 2 is the right one.
    this.compoundDrawables.get(COMPOUND_DRAWABLE_RIGHT_INDEX)?.let {
        makeClearableEditText(onIsNotEmpty, onCleared, it)
    }
}
