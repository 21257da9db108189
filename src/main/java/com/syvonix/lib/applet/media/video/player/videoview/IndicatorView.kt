/*
 * Shows an icon above an Indicator in a vertical, centered panel inflated from a layout, and
 * starts hidden. show sets the icon and the segment count and then reveals the panel. setProgress
 * forwards to the indicator, and hide uses GONE so the panel takes no space.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.syvonix.lib.applet.R

class IndicatorView : LinearLayout {

    private lateinit var icon: ImageView
    private lateinit var indicator: Indicator

    /**
     * This runs before any secondary constructor body, so layout settings are in place before
     * initView inflates children.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
    }

    private fun initView() {
        LayoutInflater.from(context)
                .inflate(R.layout.fin_applet_layout_indicator_view, this, true)

        icon = findViewById(R.id.icon)
        indicator = findViewById(R.id.indicator)
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    fun show(iconRes: Int, max: Int) {
        icon.setImageResource(iconRes)
        // The segment count is applied before the panel becomes visible.
        indicator.setMax(max)
        visibility = View.VISIBLE
    }

    fun setProgress(progress: Int) {
        indicator.setProgress(progress)
    }

    fun hide() {
        visibility = View.GONE
    }
}
