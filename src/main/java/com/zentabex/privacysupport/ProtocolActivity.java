/*
 * Shows a full-screen page with a title and an HTML-formatted body, both taken from the launch
 * intent's "title" and "content" extras. The window is made to draw under a transparent status
 * bar, and any missing or empty extra leaves the layout's own text in place.
 */
package com.zentabex.privacysupport;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentabex.R;

public class ProtocolActivity extends Activity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWindow();

        setContentView(R.layout.activity_agreement);

        TextView title = findViewById(R.id.title);
        TextView content = findViewById(R.id.content);

        // getExtras returns null when the intent carries no extras, so both strings stay null and
        // neither view is changed.
        Bundle bundle = getIntent().getExtras();
        String targetTitle = null;
        String targetContent = null;
        if (bundle != null){
            targetTitle = bundle.getString(EXTRA_TITLE);
            targetContent = bundle.getString(EXTRA_CONTENT);
        }
        // TextUtils.isEmpty treats null and "" alike, so an absent or blank title never overwrites
        // the layout's text.
        if (!TextUtils.isEmpty(targetTitle)){
            title.setText(targetTitle);
        }

        if (!TextUtils.isEmpty(targetContent)){
            // The body is parsed as HTML, so tags such as <b> show as styling rather than as
            // literal text.
            content.setText(Html.fromHtml(targetContent));
        }
    }

    private void initWindow() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        // 布局延伸到状态栏下方
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        // 状态栏透明
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // getActionBar returns null when the theme has no action bar, so the check avoids a crash.
        if (getActionBar() != null){
            getActionBar().hide();
        }
    }
}
