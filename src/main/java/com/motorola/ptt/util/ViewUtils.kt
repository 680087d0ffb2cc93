/*
 * Extension helpers for Android views, including a ConstraintLayout Group, that wire click and
 * text callbacks, tint views, hide the keyboard, set an icon, toggle marquee scrolling and turn a
 * Boolean into a visibility constant. Group helpers look up each referenced id through rootView
 * and skip ids that aren't found.
 */
package com.motorola.ptt.util

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat

import com.motorola.ptt.SafeClickListener

/**
 * Sets a click listener on this view wrapped in a [SafeClickListener].
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    // The wrapper forwards the clicked view unchanged to onSafeClick.
    val safeClickListener = SafeClickListener { view -> onSafeClick(view) }
    setOnClickListener(safeClickListener)
}

fun Group.setOnAllClickListener(listener: View.OnClickListener?) {
    // A null listener clears the click listener on every member found.
    referencedIds.forEach { id ->
        rootView.findViewById<View>(id)?.setOnClickListener(listener)
    }
}

fun Group.setItemsColor(color: Int) {
    referencedIds.forEach { id ->
        val view: View? = rootView.findViewById<View>(id)
        // Only TextView subclasses, such as EditText and Button, and ImageView are tinted; other
        // view types are left unchanged.
        when (view) {
            is TextView -> view.setTextColor(color)
            is ImageView -> view.setColorFilter(color)
        }
    }
}

fun hideSoftInput(activity: Activity?) {
    // A null activity returns without doing anything.
    activity ?: return
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    // The window token comes from the content root; if the service or view is missing, the safe
    // calls do nothing.
    imm?.hideSoftInputFromWindow(activity.findViewById<View>(android.R.id.content)?.windowToken, 0)
}


/**
 * Applies [SafeClickListener] to every [View] referenced by this [Group].
 *
 * @param onSafeClick Called with the clicked view.
 */
fun Group.setSafeOnClickListenerOnAll(onSafeClick: (View) -> Unit) {
    // filterNotNull drops ids that have no view under rootView.
    referencedIds
        .map { id -> rootView.findViewById<View>(id) }
        .filterNotNull()
        .forEach { view ->
            view.setSafeOnClickListener { safeView -> onSafeClick(safeView) }
        }
}

fun EditText.setIcon(drawableRes: Int) {
    var drawable = ContextCompat.getDrawable(context, drawableRes)
    // setCompoundDrawables draws nothing without bounds, so the icon is sized to its intrinsic
    // width and height and placed on the right.
    drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    setCompoundDrawables(null, null, drawable, null)
}

fun EditText.onTextChanged(onChange: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Passes the whole current text, not just the changed range, and also fires for
            // programmatic changes. Each call adds another watcher.
            onChange(this@onTextChanged.text.toString())
        }

        override fun afterTextChanged(s: Editable?) {}
    })
}

@JvmOverloads
fun TextView.setMarquee(enabled: Boolean = true) {
    if (enabled) {
        // A limit of -1 makes the marquee repeat forever. It only scrolls while the view is
        // single-line and selected, which the lines below set.
        marqueeRepeatLimit = -1
    }
    ellipsize = if (enabled) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
    isFocusable = enabled
    isFocusableInTouchMode = enabled
    requestFocus()
    isSingleLine = enabled
    isSelected = enabled
    freezesText = enabled
}

@JvmOverloads
fun Boolean.toVisibility(isInvisible: Boolean = false): Int =
    when {
        // A true value is always VISIBLE; isInvisible only picks INVISIBLE over GONE when the
        // value is false.
        this -> View.VISIBLE
        isInvisible -> View.INVISIBLE
        else -> View.GONE
    }
