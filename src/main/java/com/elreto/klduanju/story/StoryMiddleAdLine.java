/*
 * Builds an ad line view on the SDK's AbsNovLineView that shows a title, description, action
 * button and source label. Construction inflates a layout and caches each colorable child's
 * default text colors or background in its view tag. Callers fill the texts through the setters.
 * getRealMeasureHeight reports a height even before any layout pass by measuring the view against
 * the screen size.
 */
package com.elreto.klduanju.story;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elreto.klduanju.R;
import com.elreto.klduanju.utils.UIUtil;
import com.bytedance.sdk.nov.api.widget.AbsNovLineView;

public class StoryMiddleAdLine extends AbsNovLineView {

    private TextView titleTv;
    private TextView descTv;
    private TextView buttonTv;
    private TextView adFromTv;
    private LinearLayout imageBottomLayout;
    private View contentLayout;

    public StoryMiddleAdLine(Context context) {
        super(context);
        initialize();
    }

    public StoryMiddleAdLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * The layout is inflated with this view as parent and attached to it, so the findViewById
     * calls must come after the inflate or they return null.
     */
    private void initialize() {
        inflate(getContext(), R.layout.story_view_middle_ad_line, this);
        titleTv = findViewById(R.id.title);
        descTv = findViewById(R.id.desc);
        buttonTv = findViewById(R.id.button);
        adFromTv = findViewById(R.id.ad_from);
        imageBottomLayout = findViewById(R.id.image_bottom_layout);
        contentLayout = findViewById(R.id.content_layout);
        // 缓存默认颜色
        saveDefaultColor(titleTv, descTv,
                adFromTv, imageBottomLayout);
    }

    /**
     * 如果 TextView 则缓存字体色值，如果非TextView则缓存背景
     */
    private void saveDefaultColor(View... colorAbleViews) {
        if (colorAbleViews == null) {
            return;
        }
        for (View view : colorAbleViews) {
            if (view instanceof TextView) {
                // This overwrites the tag, so any other setTag call on these views would lose the
                // cached value. buttonTv and contentLayout are not cached.
                view.setTag(((TextView) view).getTextColors());
            } else {
                view.setTag(view.getBackground());
            }
        }
    }

    public void setTitle(String title) {
        titleTv.setText(title);
    }

    public void setDesc(String desc) {
        descTv.setText(desc);
    }

    public void setActionText(String actionText) {
        // Zero resource ids remove any icon on all four sides, leaving only the text.
        buttonTv.setCompoundDrawablesWithIntrinsicBounds(0,
                0,
                0,
                0);
        buttonTv.setText(actionText);
    }

    private void fixDrawableSize(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        int delePx = UIUtil.dp2px(13);
        drawable.setBounds(0, 0, delePx, delePx);
    }

    public void setAdFrom(String adFrom) {
        adFromTv.setText(adFrom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void updateByTheme(int currentThemeColor) {
        Toast.makeText(getContext(), "当前主题色: currentThemeColor=" + currentThemeColor,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getRealMeasureHeight() {
        // A measured height of 0 means no measure pass has run yet, so the view measures itself
        // first. If the content still measures 0 tall, it re-measures on every call.
        if (getMeasuredHeight() <= 0) {
            measureViewLine(this);
        }
        return getMeasuredHeight();
    }

    private void measureViewLine(final View lineView) {
        int lineWidthSize = lineView.getResources().getDisplayMetrics().widthPixels;
        int lineHeightSize =
                lineView.getResources().getDisplayMetrics().heightPixels;
        // AT_MOST lets the view come out smaller than the screen: on a 1080×2340 display with
        // content 300 px tall, the specs are AT_MOST 1080 and AT_MOST 2340 and the result is 300.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(lineWidthSize,
                View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(lineHeightSize,
                View.MeasureSpec.AT_MOST);
        lineView.measure(widthSpec, heightSpec);
    }
}
