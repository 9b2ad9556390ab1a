/*
 * Builds a full reader page on the SDK's AbsNovPageView whose only child reference is a
 * FrameLayout container. getContentLayout returns that container so callers can add ad views into
 * it.
 */
package com.elreto.klduanju.story;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elreto.klduanju.R;
import com.bytedance.sdk.nov.api.widget.AbsNovPageView;

public class StoryMiddleAdPage extends AbsNovPageView {

    private FrameLayout contentLayout;

    public StoryMiddleAdPage(Context context) {
        super(context);
        initialize();
    }

    public StoryMiddleAdPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public StoryMiddleAdPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * All three constructors call this, so contentLayout is set before any caller can reach
     * getContentLayout.
     */
    private void initialize() {
        inflate(getContext(), R.layout.story_view_middle_ad_reader, this);
        contentLayout = findViewById(R.id.fl_middle_container);
    }

    public FrameLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * 提示阅读器当前主题色
     */
    @Override
    public void updateByTheme(int currentThemeColor) {
        // Only shows the color value as a short toast; the container and its children are not
        // recolored.
        Toast.makeText(getContext(), "当前主题色: currentThemeColor=" + currentThemeColor,
                Toast.LENGTH_SHORT).show();
    }
}
