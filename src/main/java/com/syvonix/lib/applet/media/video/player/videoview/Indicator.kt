/*
 * Draws a horizontal row of rounded segments, filling the first `progress` segments white and the
 * rest dark gray. setMax resizes the list of rectangles and requests layout. onMeasure then shares
 * the measured width out among them, and setProgress only invalidates so that onDraw repaints with
 * the new colors. Nothing is drawn while max is zero or less.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import java.util.ArrayList

class Indicator : View {

    private var max = 0
    private var progress = 0

    private var density = 0f

    private var itemWidth = 0f
    private var itemHeight = 0f

    private var spacing = 0f
    private var cornerRadius = 0f

    private val activePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val inactivePaint = Paint().apply {
        color = Color.DKGRAY
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    /**
     * One rectangle per segment; its size always matches max after setMax.
     */
    private val rects = ArrayList<RectF>()

    private fun initDimensions() {
        density = context.resources.displayMetrics.density

        // Segments are 4dp tall with 2dp gaps, and the corner radius equals the gap, so a 4dp bar
        // gets fully rounded ends.
        itemHeight = 4 * density
        spacing = 2 * density

        cornerRadius = spacing
    }

    constructor(context: Context) : super(context) {
        initDimensions()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initDimensions()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initDimensions()
    }

    override fun onDraw(canvas: Canvas) {
        if (!shouldDraw) return

        // Example: with progress 3 and max 5, segments 0 to 2 are active and segments 3 and 4 are
        // inactive.
        rects.forEachIndexed { i, rect ->
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius,
                if (i < progress) activePaint else inactivePaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Gaps are subtracted before dividing, so width 100px, max 5 and spacing 4px give
        // itemWidth (100 - 16) / 5 = 16.8px, and segment 1 starts at 20.8px.
        itemWidth = (measuredWidth - (max - 1) * spacing) / max
        rects.forEachIndexed { i, rect ->
            val left = i * (spacing + itemWidth)
            rect.set(left, 0f, left + itemWidth, itemHeight)
        }
    }

    fun setMax(max: Int) {
        if (this.max == max) {
            return
        }
        if (this.max > max) {
            val removeCount = this.max - max
            for (i in 0 until removeCount) {
                // Every rectangle is repositioned in the next onMeasure, so which ones are removed
                // does not matter.
                rects.removeAt(0)
            }
        } else {
            val addCount = max - this.max
            for (i in 0 until addCount) {
                rects.add(RectF())
            }
        }
        this.max = max
        // Layout must rerun so that onMeasure recomputes the widths for the new count.
        requestLayout()
    }

    fun setProgress(progress: Int) {
        this.progress = progress

        invalidate()
    }

    private val shouldDraw get() = max > 0
}
