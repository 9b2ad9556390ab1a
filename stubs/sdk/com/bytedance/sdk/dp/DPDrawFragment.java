// Stand-in for the short-video SDK (com.bytedance.sdk.dp): the draw feed, built in code. It "plays" the
// current video (a one-second tick up to its duration), an ad after every few videos, and raises the
// IDPDrawListener / IDPAdListener calls.
package com.bytedance.sdk.dp;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DPDrawFragment extends Fragment {
    private static final int PAGE = 3;

    private DPWidgetDrawParams params;
    /** Feed items; null marks an ad slot. */
    private final List<DPSdk.Video> items = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final Runnable begin = this::begin;
    /** The feed's order, fixed at its first page: unseen videos first. */
    private List<DPSdk.Video> all;
    private int loaded;
    private int pos;
    private int progress;
    private boolean started, playing, userPaused, resumed, hidden;
    private boolean visibleHint = true;
    private TextView title, info, state;
    private Button like;

    static DPDrawFragment create(DPWidgetDrawParams params) {
        DPDrawFragment f = new DPDrawFragment();
        f.params = params;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        if (params == null) params = DPWidgetDrawParams.obtain();
        float dp = ctx.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        title = text(ctx, 18);
        title.setPadding(24, (int) (params.titleTopMargin * dp), 24, 12);
        info = text(ctx, 14);
        state = text(ctx, 14);
        root.addView(title);
        root.addView(info);
        root.addView(state, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (params.showGuide && !DPSdk.prefs.getBoolean("guide_shown", false)) {
            DPSdk.prefs.edit().putBoolean("guide_shown", true).apply();
            TextView guide = text(ctx, 14);
            guide.setText("点“下一个”查看更多视频");
            root.addView(guide, 0);
        }
        LinearLayout bar = new LinearLayout(ctx);
        bar.addView(button(ctx, "上一个", v -> go(pos - 1)));
        bar.addView(button(ctx, "播放/暂停", v -> togglePause()));
        like = button(ctx, "赞", v -> toggleLike());
        bar.addView(like);
        bar.addView(button(ctx, "评论", v -> videoEvent("comment")));
        bar.addView(button(ctx, "分享", v -> videoEvent("share")));
        bar.addView(button(ctx, "下一个", v -> go(pos + 1)));
        root.addView(bar);
        LinearLayout bar2 = new LinearLayout(ctx);
        bar2.addView(button(ctx, "作者头像", v -> videoEvent("avatar")));
        bar2.addView(button(ctx, "作者", v -> videoEvent("author")));
        bar2.addView(button(ctx, "刷新", v -> refresh()));
        if (!params.hideClose) {
            bar2.addView(button(ctx, "关闭", v -> {
                if (params.closeListener != null) params.closeListener.onClick(v);
                if (params.listener != null) params.listener.onDPClose();
            }));
        }
        root.addView(bar2);
        state.setOnClickListener(v -> {
            if (current() == null && params.adListener != null) params.adListener.onDPAdClicked(adMap());
        });
        state.setPadding(24, 12, 24, (int) (params.adOffset * dp));
        load();
        render();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stop();
        title = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        sync();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        sync();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleHint = isVisibleToUser;
        sync();
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        hidden = isHidden;
        sync();
    }

    /** Loads the next page of videos in the feed's order, starting over at the end. */
    private void load() {
        IDPDrawListener l = params.listener;
        Map<String, Object> req = new HashMap<>();
        req.put("count", PAGE);
        if (l != null) l.onDPRequestStart(req);
        if (loaded == 0) {
            // Pages are cut from the local DPSdk.data list here, and the request callbacks fire at
            // once inside this call; in the SDK, feed pages come back from a network request.
            all = new ArrayList<>(DPSdk.data.videos);
            Set<String> seen = DPSdk.prefs.getStringSet("seen", Collections.emptySet());
            Collections.sort(all, (a, b) -> Boolean.compare(seen.contains(String.valueOf(a.id)), seen.contains(String.valueOf(b.id))));
        }
        if (all.isEmpty()) {
            if (l != null) l.onDPRequestFail(-1, "no video", req);
            return;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < PAGE; i++) {
            DPSdk.Video v = all.get(loaded++ % all.size());
            items.add(v);
            out.add(videoMap(v, items.size() - 1));
            int every = DPSdk.data.adInterval;
            if (every > 0 && loaded % every == 0) items.add(null);
        }
        if (l != null) l.onDPRequestSuccess(out);
    }

    private void refresh() {
        stop();
        items.clear();
        loaded = 0;
        pos = 0;
        load();
        if (params.listener != null) params.listener.onDPRefreshFinish();
        render();
        sync();
    }

    private DPSdk.Video current() { return pos < items.size() ? items.get(pos) : null; }

    private Map<String, Object> videoMap(DPSdk.Video v, int index) {
        Map<String, Object> m = new HashMap<>();
        m.put("group_id", v.id);
        m.put("title", v.title);
        m.put("author_name", v.author);
        m.put("category_name", v.category);
        m.put("video_duration", v.duration);
        m.put("video_url", v.url);
        m.put("cover_image_url", v.cover);
        m.put("index", index);
        boolean liked = liked(v);
        m.put("is_like", liked);
        m.put("like_count", v.likes + (liked ? 1 : 0));
        return m;
    }

    private Map<String, Object> currentMap() {
        DPSdk.Video v = current();
        Map<String, Object> m = v != null ? videoMap(v, pos) : adMap();
        int duration = v != null ? v.duration : adDuration();
        m.put("progress", progress);
        m.put("percent", duration > 0 ? Math.min(100, progress * 100 / duration) : 0);
        return m;
    }

    private Map<String, Object> adMap() {
        Map<String, Object> m = new HashMap<>();
        m.put("ad_id", "dp_draw_ad_" + pos);
        m.put("request_id", "req_" + pos);
        m.put("ad_position", pos);
        return m;
    }

    private static int adDuration() { return 10; }

    private boolean liked(DPSdk.Video v) {
        return DPSdk.prefs.getStringSet("liked", Collections.emptySet()).contains(String.valueOf(v.id));
    }

    private void render() {
        if (title == null) return;
        DPSdk.Video v = current();
        if (v == null) {
            title.setText("广告");
            info.setText("第" + (pos + 1) + "条 · 点击下方了解详情");
            like.setEnabled(false);
        } else {
            boolean liked = liked(v);
            title.setText(v.title);
            info.setText("@" + v.author + " · " + v.category + " · " + v.duration + "秒 · 第" + (pos + 1) + "条\n" + v.url);
            like.setEnabled(true);
            like.setText((liked ? "已赞 " : "赞 ") + (v.likes + (liked ? 1 : 0)));
        }
        int duration = v != null ? v.duration : adDuration();
        state.setText((playing ? "▶ 播放中 " : "⏸ 已暂停 ") + progress + "/" + duration + "秒");
    }

    private void sync() {
        boolean shouldPlay = resumed && visibleHint && !hidden && !userPaused && title != null && !items.isEmpty();
        if (shouldPlay && !playing) {
            if (started) resume();
            else {
                main.removeCallbacks(begin);
                main.postDelayed(begin, 300);
            }
        } else if (!shouldPlay) {
            main.removeCallbacks(begin);
            if (playing) pause();
        }
    }

    /** Starts the current item after a short preparation. */
    private void begin() {
        started = true;
        playing = true;
        progress = 0;
        DPSdk.Video v = current();
        if (v != null) {
            Set<String> seen = new HashSet<>(DPSdk.prefs.getStringSet("seen", Collections.emptySet()));
            seen.add(String.valueOf(v.id));
            DPSdk.prefs.edit().putStringSet("seen", seen).apply();
            if (params.listener != null) params.listener.onDPVideoPlay(currentMap());
        } else if (params.adListener != null) {
            IDPAdListener a = params.adListener;
            a.onDPAdRequest(adMap());
            a.onDPAdRequestSuccess(adMap());
            a.onDPAdShow(adMap());
            a.onDPAdPlayStart(adMap());
        }
        main.postDelayed(tick, 1000);
        render();
    }

    private void pause() {
        playing = false;
        main.removeCallbacks(tick);
        if (current() != null) {
            if (params.listener != null) params.listener.onDPVideoPause(currentMap());
        } else if (params.adListener != null) params.adListener.onDPAdPlayPause(adMap());
        render();
    }

    private void resume() {
        playing = true;
        if (current() != null) {
            if (params.listener != null) params.listener.onDPVideoContinue(currentMap());
        } else if (params.adListener != null) params.adListener.onDPAdPlayContinue(adMap());
        main.postDelayed(tick, 1000);
        render();
    }

    private void tick() {
        if (!playing) return;
        progress++;
        DPSdk.Video v = current();
        int duration = v != null ? v.duration : adDuration();
        if (progress >= duration) {
            if (v != null) {
                if (params.listener != null) params.listener.onDPVideoCompletion(currentMap());
            } else if (params.adListener != null) params.adListener.onDPAdPlayComplete(adMap());
            go(pos + 1);
            return;
        }
        render();
        main.postDelayed(tick, 1000);
    }

    private void togglePause() {
        userPaused = playing;
        if (playing) pause();
        else sync();
    }

    /** Leaves the current item (onDPVideoOver) and moves to another one. */
    private void go(int to) {
        if (to < 0 || items.isEmpty() || to == pos && started) return;
        if (started && current() != null && params.listener != null) params.listener.onDPVideoOver(currentMap());
        stop();
        while (to >= items.size() - 1) load();
        pos = to;
        progress = 0;
        if (params.listener != null) params.listener.onDPPageChange(pos);
        render();
        sync();
    }

    private void stop() {
        main.removeCallbacks(tick);
        main.removeCallbacks(begin);
        playing = false;
        started = false;
    }

    private void toggleLike() {
        DPSdk.Video v = current();
        if (v == null) return;
        Set<String> set = new HashSet<>(DPSdk.prefs.getStringSet("liked", Collections.emptySet()));
        boolean nowLiked = set.add(String.valueOf(v.id)) || !set.remove(String.valueOf(v.id));
        DPSdk.prefs.edit().putStringSet("liked", set).apply();
        if (params.listener != null) params.listener.onDPClickLike(nowLiked, currentMap());
        render();
    }

    private void videoEvent(String what) {
        IDPDrawListener l = params.listener;
        if (current() == null || l == null) return;
        Map<String, Object> m = currentMap();
        if (what.equals("comment")) l.onDPClickComment(m);
        else if (what.equals("share")) l.onDPClickShare(m);
        else if (what.equals("avatar")) l.onDPClickAvatar(m);
        else l.onDPClickAuthorName(m);
    }

    private static TextView text(Context ctx, int sp) {
        TextView tv = new TextView(ctx);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(sp);
        tv.setPadding(24, 12, 24, 12);
        return tv;
    }

    private static Button button(Context ctx, String s, View.OnClickListener l) {
        Button b = new Button(ctx);
        b.setText(s);
        b.setOnClickListener(l);
        return b;
    }
}
