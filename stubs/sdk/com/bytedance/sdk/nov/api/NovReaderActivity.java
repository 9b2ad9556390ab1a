// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): the screen NovFactory.openReader starts.
package com.bytedance.sdk.nov.api;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.bytedance.sdk.nov.api.params.NovWidgetReaderParams;

public class NovReaderActivity extends FragmentActivity {
    static NovWidgetReaderParams pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NovWidgetReaderParams params = pending;
        if (params == null || NovSdk.store() == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, NovReaderFragment.create(params.story, params.readerConfig)).commit();
        }
    }
}
