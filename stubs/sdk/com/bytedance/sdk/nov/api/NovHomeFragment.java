// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): the story home, built in code. Tabs for
// recommendations, shelf, recent reads and each category; a story opens in the reader on top of it.
package com.bytedance.sdk.nov.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.nov.api.model.NovCategory;
import com.bytedance.sdk.nov.api.model.NovStory;
import com.bytedance.sdk.nov.api.params.NovReaderConfig;

import java.util.List;

public class NovHomeFragment extends Fragment {
    private NovReaderConfig config;
    private NovStore store;
    /** -1 recommended, -2 shelf, -3 recent, otherwise a category id. */
    private int tab = -1;
    private LinearLayout list;
    private TextView title;
    private static final int READER_ID = android.R.id.custom;

    static NovHomeFragment create(NovReaderConfig config) {
        NovHomeFragment f = new NovHomeFragment();
        f.config = config;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        store = NovSdk.store();
        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        title = NovReaderFragment.text(ctx, "短故事", 20);
        col.addView(title);
        LinearLayout tabs = new LinearLayout(ctx);
        tabs.addView(NovReaderFragment.button(ctx, "推荐", v -> select(-1)));
        tabs.addView(NovReaderFragment.button(ctx, "书架", v -> select(-2)));
        tabs.addView(NovReaderFragment.button(ctx, "最近阅读", v -> select(-3)));
        if (store != null) {
            for (NovCategory c : store.categories()) tabs.addView(NovReaderFragment.button(ctx, c.getName(), v -> select(c.getId())));
        }
        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.addView(tabs);
        col.addView(hs);
        list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(ctx);
        sv.addView(list);
        col.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(col);
        FrameLayout reader = new FrameLayout(ctx);
        reader.setId(READER_ID);
        root.addView(reader);
        getChildFragmentManager().addOnBackStackChangedListener(this::refresh);
        refresh();
        return root;
    }

    private void select(int t) {
        tab = t;
        refresh();
    }

    private void refresh() {
        if (list == null || store == null) return;
        List<NovStory> stories = tab == -1 ? store.feed() : tab == -2 ? store.favorites()
                : tab == -3 ? store.history() : store.byCategory(tab, 1);
        title.setText("短故事 · " + (tab == -1 ? "推荐" : tab == -2 ? "书架" : tab == -3 ? "最近阅读" : "分类"));
        list.removeAllViews();
        Context ctx = requireContext();
        if (stories.isEmpty()) list.addView(NovReaderFragment.text(ctx, "暂无内容", 14));
        for (NovStory s : stories) {
            TextView tv = NovReaderFragment.text(ctx, "《" + s.getTitle() + "》 " + s.getAuthor() + " · " + s.getCategoryName()
                    + " · 共" + s.getTotal() + "章" + (s.isFavorite() ? " · 已在书架" : "") + "\n" + s.getDesc(), 15);
            tv.setOnClickListener(v -> open(s));
            list.addView(tv);
        }
    }

    private void open(NovStory s) {
        getChildFragmentManager().beginTransaction()
                .add(READER_ID, NovReaderFragment.create(s, config)).addToBackStack(null).commit();
    }
}
