/*
 * Checks by drawing three custom views onto a canvas that records each rounded rectangle and oval
 * as its bounds and colour. Each test measures and lays out the view at a fixed width, draws it,
 * and compares the recorded shapes with positions worked out from the view's settings: a segmented
 * progress bar, a wrapper that shows an icon beside that bar and hides it again, and a page-dot
 * indicator styled from XML attributes.
 */
package com.syvonix.lib.applet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.media.video.player.videoview.Indicator;
import com.syvonix.lib.applet.media.video.player.videoview.IndicatorView;
import com.syvonix.lib.applet.page.view.moremenu.PageMoreMenuIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The Robolectric application context, so each view inflates and reads resources as it would
     * in the app.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the shapes a view draws, each as "left,top,right,bottom#colour". */
    static class RecordingCanvas extends Canvas {
        /**
         * Shapes are kept in draw order, so a test can pair the i-th entry with the i-th segment
         * or dot.
         */
        final List<String> shapes = new ArrayList<>();

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            // Corner radii are left out, so a rounded segment is compared only by its bounding box
            // and fill colour.
            record(rect.left, rect.top, rect.right, rect.bottom, paint);
        }

        @Override
        public void drawOval(float left, float top, float right, float bottom, Paint paint) {
            record(left, top, right, bottom, paint);
        }

        private void record(float left, float top, float right, float bottom, Paint paint) {
            // Each coordinate is printed with one decimal and the colour as eight ARGB hex digits,
            // so opaque white reads "ffffffff".
            shapes.add(String.format("%.1f,%.1f,%.1f,%.1f#%08x", left, top, right, bottom, paint.getColor()));
        }
    }

    private static RecordingCanvas draw(View view, int width) {
        // The width is fixed exactly and the height is left unspecified, so the view picks its own
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Laying out at the origin makes the drawn coordinates start at 0 and lets the expected
        // values be computed from the width alone.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void indicatorLaysOutSegmentsAndPaintsProgress() {
        Indicator indicator = new Indicator(context);
        // The expected gap and bar height scale with screen density, as dp values do.
        float density = context.getResources().getDisplayMetrics().density;
        indicator.setMax(5);
        indicator.setProgress(2);
        List<String> shapes = draw(indicator, 100).shapes;
        assertEquals(5, shapes.size());
        float spacing = 2 * density;
        // With five segments there are four gaps; at density 1 each segment is (100 - 8) / 5 =
        // 18.4 wide, so segment i starts at i * 20.4.
        float itemWidth = (100 - 4 * spacing) / 5;
        for (int i = 0; i < 5; i++) {
            float left = i * (spacing + itemWidth);
            // Segments below the progress value are white and the rest dark grey, so progress 2
            // paints the first two white.
            int colour = i < 2 ? Color.WHITE : Color.DKGRAY;
            assertEquals(String.format("%.1f,%.1f,%.1f,%.1f#%08x", left, 0f, left + itemWidth, 4 * density, colour), shapes.get(i));
        }
        // The segment count follows the max; a max of 0 draws no shapes at all.
        indicator.setMax(3);
        assertEquals(3, draw(indicator, 100).shapes.size());
        indicator.setMax(0);
        assertEquals(0, draw(indicator, 100).shapes.size());
    }

    @Test
    public void indicatorViewShowsIconAndSegmentsThenHides() {
        IndicatorView view = new IndicatorView(context);
        // The wrapper starts hidden until show is called.
        assertEquals(View.GONE, view.getVisibility());
        ImageView icon = view.findViewById(R.id.icon);
        Indicator indicator = view.findViewById(R.id.indicator);
        // show sets the icon drawable and the number of segments and makes the view visible.
        view.show(R.drawable.fin_ic_play, 4);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNotNull(icon.getDrawable());
        view.setProgress(1);
        List<String> shapes = draw(indicator, 100).shapes;
        assertEquals(4, shapes.size());
        // Progress 1 of 4 paints exactly one segment white.
        assertEquals(1, shapes.stream().filter(s -> s.endsWith(String.format("#%08x", Color.WHITE))).count());
        view.hide();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void pageMoreMenuIndicatorDrawsOneDotAPageFromXmlAttrs() {
        // Sizes are given in px, so the expected coordinates do not depend on screen density.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fin_page_more_menu_indicator_dot_radius, "5px")
                .addAttribute(R.attr.fin_page_more_menu_indicator_dot_space, "10px")
                .addAttribute(R.attr.fin_page_more_menu_indicator_dot_select_color, "#ff0000")
                .addAttribute(R.attr.fin_page_more_menu_indicator_dot_unselect_color, "#00ff00")
                .build();
        PageMoreMenuIndicator view = new PageMoreMenuIndicator(context, attrs);
        view.setPageCount(3);
        // Page index 1 is selected, so the middle dot is red (ffff0000) and the other two green
        // (ff00ff00).
        view.setPageIndex(1);
        List<String> shapes = draw(view, 100).shapes;
        // The view's height is the dot diameter, twice the 5px radius.
        assertEquals(10, view.getMeasuredHeight());
        // three dots of 10px with 10px gaps, centred in 100px: they start at 25, 45 and 65
        assertEquals(List.of("25.0,0.0,35.0,10.0#ff00ff00", "45.0,0.0,55.0,10.0#ffff0000", "65.0,0.0,75.0,10.0#ff00ff00"), shapes);
        // With a single page the indicator draws no dots.
        view.setPageCount(1);
        assertEquals(0, draw(view, 100).shapes.size());
    }
}
