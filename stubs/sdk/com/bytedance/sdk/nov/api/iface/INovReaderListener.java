// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): reader events; maps carry "storyInfo" (NovStory), "chapterId", "chapterTitle", "pageIndex".
package com.bytedance.sdk.nov.api.iface;

import android.app.Activity;

import com.bytedance.sdk.nov.api.model.NovStory;

import java.util.Map;

import kotlin.Pair;

public interface INovReaderListener {
    void onEnter(Map<String, Object> info);

    void onExit(Map<String, Object> info);

    void onPageSelected(Map<String, Object> info);

    /** A non-null answer with first == true locks the chapter; second names the app's first locked chapter. */
    Pair<Boolean, String> onChapterSelected(Map<String, Object> info);

    void onBookEnd(Map<String, Object> info);

    boolean isDelegateBackPressed();

    void onBackPressed(Activity activity, NovStory story, INovBackCallback callback);

    interface INovBackCallback {
        void onShelf();

        void onFinished();
    }
}
