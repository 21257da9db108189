/*
 * Checks the protocol screen, which shows a title and HTML-rendered content taken from intent
 * extras, and the protocol documents looked up by key. The first-run document lists the other
 * documents, each of which can be looked up by its own type key.
 */
package com.zentabex.privacysupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.zentabex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void protocolScreenShowsTitleAndHtmlContent() {
        // The content extra holds HTML, not plain text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtocolActivity.class)
                .putExtra(ProtocolActivity.EXTRA_TITLE, "Terms")
                .putExtra(ProtocolActivity.EXTRA_CONTENT, "<p>Read <b>this</b></p>");
        ProtocolActivity activity = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();
        assertEquals("Terms", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        CharSequence content = ((TextView) activity.findViewById(R.id.content)).getText();
        // Trimmed because the rendered paragraph adds line breaks around the text.
        assertEquals("Read this", content.toString().trim());
        // The bold tag becomes exactly one bold StyleSpan.
        StyleSpan[] spans = ((Spanned) content).getSpans(0, content.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
    }

    @Test
    public void protocolScreenWithoutExtrasKeepsTheLayoutText() {
        // With no extras the title keeps the layout's text, the app name, and the content stays
        // empty.
        ProtocolActivity activity = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void firstRunDocumentListsTheOthersByTheirKeys() {
        // The "first" key gives the first-run dialog document, whose HTML content links the three
        // others.
        ProtocolResult first = ProtocolResult.obtain("first");
        assertEquals("协议弹窗", first.getName());
        assertTrue(first.getContent().contains("<html"));
        List<ProtocolInfo> list = first.getProtocolList();
        assertEquals(3, list.size());
        String[] names = {"用户协议", "隐私政策", "第三方信息共享清单"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], list.get(i).getName());
            // Each listed entry's type key finds a document of the same name, opened, with no list
            // of its own.
            ProtocolResult linked = ProtocolResult.obtain(list.get(i).getType());
            assertEquals(names[i], linked.getName());
            assertTrue(linked.isOpened());
            assertNull(linked.getProtocolList());
        }
        // The "third" document has no URL, and an unknown key finds no document.
        assertNull(ProtocolResult.obtain("third").getUrl());
        assertNull(ProtocolResult.obtain("unknown"));
    }
}
