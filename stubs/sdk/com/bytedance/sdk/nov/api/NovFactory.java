// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): builds the story home widget and opens the reader.
package com.bytedance.sdk.nov.api;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.nov.api.params.NovWidgetHomeParams;
import com.bytedance.sdk.nov.api.params.NovWidgetReaderParams;

public class NovFactory {
    public Widget createStoryHome(NovWidgetHomeParams params) {
        return new Widget(NovHomeFragment.create(params.readerConfig));
    }

    /** Starts NovReaderActivity (needs a manifest entry) on the params' story. */
    public void openReader(NovWidgetReaderParams params) {
        NovReaderActivity.pending = params;
        NovSdk.app().startActivity(new Intent(NovSdk.app(), NovReaderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static class Widget {
        private final Fragment fragment;

        Widget(Fragment fragment) { this.fragment = fragment; }

        public Fragment getFragment() { return fragment; }
    }
}
