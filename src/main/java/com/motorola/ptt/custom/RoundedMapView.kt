/*
 * Clips everything the map draws to a rounded rectangle anchored at the view's top-left corner,
 * sized from the map_width and map_height dimensions rather than from the laid-out bounds.
 * onLayout fills the rectangle and dispatchDraw applies it as a clip around the children's
 * drawing.
 */
package com.motorola.ptt.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import com.google.android.gms.maps.MapView
import com.motorola.ptt.R

class RoundedMapView @JvmOverloads constructor(context: Context,
                                               attributeSet: AttributeSet? = null,
                                               defStyle: Int = 0) : MapView(context, attributeSet!!, defStyle) {

    private var rectF: RectF = RectF()
    private var initialPoint = 0f
    private val cornerRadius = resources.getDimension(R.dimen.half_default_material_margin)
    private val mapHeight = resources.getDimension(R.dimen.map_height)
    private val mapWidth = resources.getDimension(R.dimen.map_width)
    private val mapLeft = initialPoint
    private val mapTop = initialPoint
    /**
     * The pair is repeated four times below because addRoundRect takes eight values, an x and y
     * radius for each of the four corners.
     */
    private val cornerRadiusPairsArray = floatArrayOf(cornerRadius, cornerRadius)
    private val cornerRadiusArray =
        floatArrayOf(*cornerRadiusPairsArray, *cornerRadiusPairsArray, *cornerRadiusPairsArray, *cornerRadiusPairsArray)

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        rectF.set(
                mapLeft,
                mapTop,
                mapWidth,
                mapHeight)

    }

    override fun dispatchDraw(canvas: Canvas) {
        val clipPath = Path()
        // Saving first and restoring to this count afterwards keeps the clip from applying to
        // anything drawn after the children.
        val restoreCount = canvas.save()
        clipPath.addRoundRect(rectF, cornerRadiusArray, Path.Direction.CW)
        canvas.clipPath(clipPath)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(restoreCount)
    }

}
