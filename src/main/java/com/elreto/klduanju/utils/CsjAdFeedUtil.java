package com.elreto.klduanju.utils;

import android.view.ViewGroup;

/**
 * Feed (express) ad as wide as the screen, rendered into a container.
 */
public final class CsjAdFeedUtil {

    private CsjAdFeedUtil() {
    }

    public static void inflateAdView(ViewGroup container, String codeId) {
        int widthDp = UIUtil.px2dp(UIUtil.getScreenWidth(container.getContext()));
        CsjAdFeedUtil2.inflateAdView(container, codeId, widthDp, 0);
    }
}
