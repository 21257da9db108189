/*
 * Draws a horizontal row of page dots, one per page, with the dot at pageIndex painted in the
 * selected colour and the rest in the unselected colour. Radius, spacing and both colours come
 * from XML attributes when the view is inflated. Setting pageCount or pageIndex stores the value
 * and triggers a redraw, and nothing is drawn when there are fewer than two pages.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.syvonix.lib.applet.R

class PageMoreMenuIndicator :View{
    constructor(context: Context):this(context,null)
    constructor(context: Context, attr:AttributeSet?):super(context, attr) {
        // Attribute values replace the field defaults; the paints take their colours only after
        // the colours have been read.
        val typedArray = context.obtainStyledAttributes(attr, R.styleable.PageMoreMenuIndicator)
        dotRadius =
            typedArray.getDimension(R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_radius, 12f)
        dotSpace =
            typedArray.getDimension(R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_space, 30f)
        selectColor =
            typedArray.getColor(
                R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_select_color,
                Color.BLUE
            )
        unselectColor = typedArray.getColor(
            R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_unselect_color,
            Color.GRAY
        )
        typedArray.recycle()
        selectPaint.color = selectColor
        unselectPaint.color = unselectColor
    }

    private var dotRadius = 30f

    var pageCount = 0
        set(value) {
            field = value
            invalidate()
        }

    var pageIndex = 0
      set(value) {
          field = value
          invalidate()
      }

    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            // A single page needs no indicator, so zero or one page leaves the view blank.
            if(pageCount < 2)
                return
            val itemSize = dotRadius * 2
            // With radius 12, space 30 and 3 pages: itemSize 24, totalWidth 72 + 60 = 132; on a
            // 300px view leftX is 84, so dots start at 84, 138 and 192.
            val totalWidth = (itemSize * pageCount) + (dotSpace * (pageCount - 1))
            val viewWidth = width.toFloat()
            // 让所有圆点在水平方向居中
            val leftX = (viewWidth - totalWidth).div(2)
            for (index in 0 until pageCount) {
                val leftDotX = leftX + (index * (itemSize + dotSpace))
                // Each dot is vertically centred on the view's midline.
                canvas.drawOval(leftDotX, height/2f - dotRadius, leftDotX + itemSize, height/2f + dotRadius,
                    if(index == pageIndex) selectPaint else unselectPaint)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height is always one dot diameter, and width is the spec size whatever the measure mode.
        val height = (dotRadius * 2).toInt()
        setMeasuredDimension(width, height)
    }

    private var dotSpace = 30f
    private val selectPaint = Paint()
    private var selectColor = Color.BLUE
    private val unselectPaint = Paint()
    private var unselectColor = Color.GRAY
}
