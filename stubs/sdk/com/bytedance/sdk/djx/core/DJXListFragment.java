// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the drama home and watch-history widgets (a list; a tap opens a detail player).
package com.bytedance.sdk.djx.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.DJXPlaySpeedScope;
import com.bytedance.sdk.djx.IDJXWidget;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHistoryParam;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DJXListFragment extends Fragment implements IDJXWidget {
    private final DJXServiceImpl svc = DJXServiceImpl.get();
    private DJXWidgetDramaHomeParams home;
    private DJXWidgetDramaHistoryParam history;
    private FrameLayout root;
    private LinearLayout list;

    public static DJXListFragment home(DJXWidgetDramaHomeParams params) {
        DJXListFragment f = new DJXListFragment();
        f.home = params;
        return f;
    }

    public static DJXListFragment history(DJXWidgetDramaHistoryParam params) {
        DJXListFragment f = new DJXListFragment();
        f.history = params;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        root = new FrameLayout(c);
        root.setId(View.generateViewId());
        ScrollView scroll = new ScrollView(c);
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        root = null;
        list = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** Home: the top ids first, then the recommendation order. History: last watched first. */
    private void refresh() {
        if (list == null) return;
        List<DJXDrama> dramas = new ArrayList<>();
        if (home != null) {
            for (String id : home.mTopDramaIds) {
                DJXDrama d = svc.drama(Long.parseLong(id));
                if (d != null) dramas.add(d);
            }
            for (DJXDrama d : svc.recommended()) if (!home.mTopDramaIds.contains(String.valueOf(d.id))) dramas.add(d);
        } else if (history != null) {
            dramas.addAll(svc.history());
            List<Map<String, Object>> maps = new ArrayList<>();
            for (DJXDrama d : dramas) maps.add(DJXServiceImpl.map(d));
            if (history.mListener != null) history.mListener.onDJXRequestSuccess(maps);
        }
        list.removeAllViews();
        Context c = list.getContext();
        if (history != null && history.mScene != null) list.addView(row(c, history.mScene, 20));
        if (dramas.isEmpty()) list.addView(row(c, "暂无短剧", 16));
        for (DJXDrama d : dramas) {
            TextView t = row(c, d.title + "\n第" + d.index + "集 · 共" + d.total + "集 · " + d.type, 16);
            t.setOnClickListener(v -> open(d));
            list.addView(t);
        }
    }

    private static TextView row(Context c, String s, int sp) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Color.DKGRAY);
        t.setPadding(32, 24, 32, 24);
        return t;
    }

    private void open(DJXDrama d) {
        if (root == null) return;
        DJXPlayerFragment p;
        if (home != null) {
            if (home.mListener != null) home.mListener.onItemClick(d, DJXServiceImpl.map(d));
            p = DJXPlayerFragment.detail(d.id, d.index, home.mConfig, 0, null, null);
        } else {
            p = DJXPlayerFragment.detail(d.id, d.index, history.mConfig, 0, history.mDramaListener, history.mAdListener);
        }
        DJXPlayerFragment.openChild(this, root.getId(), p);
    }

    private IDJXWidget player() {
        return root == null ? null : (IDJXWidget) getChildFragmentManager().findFragmentById(root.getId());
    }

    // ---- IDJXWidget: acts on the open detail player, if any ----

    @Override
    public Fragment getFragment() { return this; }

    @Override
    public void destroy() {
        if (player() != null) player().destroy();
    }

    @Override
    public void setCurrentDramaIndex(int index) {
        if (player() != null) player().setCurrentDramaIndex(index);
    }

    @Override
    public int getCurrentDramaIndex() {
        return player() == null ? 0 : player().getCurrentDramaIndex();
    }

    @Override
    public void setCurrentPage(int position) {
        if (player() != null) player().setCurrentPage(position);
    }

    @Override
    public void seekTo(long ms) {
        if (player() != null) player().seekTo(ms);
    }

    @Override
    public void backRefresh() {
        if (player() != null) player().backRefresh();
        else refresh();
    }

    @Override
    public void openDramaGallery() {
        if (player() != null) player().openDramaGallery();
    }

    @Override
    public void openMoreDialog() {
        if (player() != null) player().openMoreDialog();
    }

    @Override
    public void setSpeedPlay(float speed, DJXPlaySpeedScope scope) {
        if (player() != null) player().setSpeedPlay(speed, scope);
    }
}
