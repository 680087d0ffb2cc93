/*
 * Overlay view for barcode scanning that shades bands at the top and bottom in the theme colour,
 * writes a hint string near the bottom and draws a horizontal guide line. Band and line positions
 * are fractions of the view height plus the action bar height. A single Paint is restyled for each
 * element in turn.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.motorola.ptt.R

class BarcodeBox(context: Context) : View(context) {
    private val paint = Paint()
    private val outValue = TypedValue()
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        val actionBarSize = if(context.theme.resolveAttribute(android.R.attr.actionBarSize,
                                                      outValue, true)) {
            // This is the action bar height in pixels when the theme attribute resolves, otherwise
            // 0. For example, a 1000 px view with a 56 px bar gives a reference height of 1056.
            TypedValue.complexToDimensionPixelSize(outValue.data, resources.displayMetrics)
        } else 0
        
        val hintBarcode = context.resources.getString(R.string.hint_barcode)
        
        val theme_color = ContextCompat.getColor(context, R.color.theme_color)
        
        // how far the shaded bands reach past the view's edges
        val sideSideWidth = 16
        
        paint.style = Paint.Style.FILL
        // Alpha 102 of 255 (about 40%) over the theme colour's RGB. With the 1056 reference
        // height, the top band ends at 316.8 px, the bottom band starts at 739.2 px, and the guide
        // line below sits at 528 px.
        paint.setARGB(102, Color.red(theme_color), Color.green(theme_color), Color.blue(theme_color))
        canvas.drawRect(-sideSideWidth.toFloat(),
                        0f,
                        (width + sideSideWidth).toFloat(),
                        ((height + actionBarSize) * 0.3).toFloat(),
                        paint)
        canvas.drawRect(-sideSideWidth.toFloat(),
                        ((height + actionBarSize) * 0.7).toFloat(),
                        (width + sideSideWidth).toFloat(),
                        (height + sideSideWidth).toFloat(),
                        paint)
        
        paint.color = Color.WHITE
        
        paint.textSize = 24f
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // The hint starts 32 px from the left, at 85% of the view height plus 16, without the
        // action bar height.
        canvas.drawText(hintBarcode, sideSideWidth * 2f, (height * 0.85).toFloat() + sideSideWidth, paint)
        
        // The style is set back to FILL at the start of the next draw.
        paint.style = Paint.Style.STROKE
        paint.color = theme_color
        paint.strokeWidth = 4f
        canvas.drawLine(0f, (height + actionBarSize) * 0.5f, width.toFloat(), (height + actionBarSize) * 0.5f, paint)
    }
}
