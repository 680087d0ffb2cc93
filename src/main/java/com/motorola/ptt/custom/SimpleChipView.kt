/*
 * Builds a small chip from an inflated layout that holds a status text, a status icon and a
 * background view, and lets callers restyle each part by resource id. The init block sends each
 * XML attribute through the same public setters that callers use later, so styling from XML and at
 * runtime follows one path. Each setter looks up its child by id on every call and does nothing if
 * that child is absent.
 */
package com.motorola.ptt.custom

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.motorola.ptt.R

class SimpleChipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each attribute is read by its index in the SimpleChipView styleable, and an unset one falls
     * back to the default resource shown. Without attrs, the inflated layout keeps its own values.
     */
    init {
        inflate(context, R.layout.view_simple_chip, this)
        attrs?.let {
            val simpleChipView = context.obtainStyledAttributes(attrs, R.styleable.SimpleChipView)
            simpleChipView?.let {
                setTextResource(it.getResourceId(5, R.string.error_label))
                setTextColorResource(it.getResourceId(6, R.color.WHITE))
                setImageResource(it.getResourceId(0, R.drawable.ic_schedule))
                setBackgroundShapeColorResource(it.getResourceId(3, R.color.GREY))
                setBackgroundShapeResource(it.getResourceId(2, R.drawable.rounded_shape_disabled))
                setBackgroundTransparency(it.getFloat(4, 1f))
                setImageVisible(it.getBoolean(1, false))

                // The typed array is recycled only after all seven values have been read from it.
                simpleChipView.recycle()
            }
        }
    }

    fun setTextResource(text: Int) {
        findViewById<TextView>(R.id.textView_status)?.text = context.getString(text)
    }

    fun setTextColorResource(colorResource: Int) {
        val resource = ContextCompat.getColor(context, colorResource)
        findViewById<TextView>(R.id.textView_status)?.setTextColor(resource)
    }

    fun setImageResource(imageResource: Int) {
        findViewById<ImageView>(R.id.imageView_status)?.setImageResource(imageResource)
    }

    fun setImageVisible(isImageVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden icon takes no layout space.
        findViewById<ImageView>(R.id.imageView_status)?.visibility = if (isImageVisible) View.VISIBLE else View.GONE
    }

    /**
     * Only a ShapeDrawable or GradientDrawable is applied. A drawable of any other type, or a null lookup result,
     * leaves the current background unchanged.
     */
    fun setBackgroundShapeResource(src: Int) {
        val drawable = ContextCompat.getDrawable(context, src) ?: return
        if (drawable is ShapeDrawable || drawable is GradientDrawable) {
            findViewById<View>(R.id.view_background)?.background = drawable
        }
    }

    /**
     * Alpha runs from 0 (fully transparent) to 1 (opaque), and the XML default is 1.
     */
    fun setBackgroundTransparency(transparency: Float) {
        findViewById<View>(R.id.view_background)?.alpha = transparency
    }

    /**
     * Tints whatever drawable the background view holds at call time. SRC_ATOP paints the color
     * only over the drawable's opaque pixels, so its shape stays. With no background drawable,
     * nothing changes.
     */
    fun setBackgroundShapeColorResource(colorResource: Int) {
        val resource = ContextCompat.getColor(context, colorResource)
        val drawable = findViewById<View>(R.id.view_background)?.background
        drawable?.colorFilter = PorterDuffColorFilter(resource, PorterDuff.Mode.SRC_ATOP)
    }


}
