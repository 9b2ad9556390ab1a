// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the draw-feed and drama-detail player widget (shows what plays, raises the listener calls).
package com.bytedance.sdk.djx.core;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.DJXPlaySpeedScope;
import com.bytedance.sdk.djx.IDJXCustomView;
import com.bytedance.sdk.djx.IDJXWidget;
import com.bytedance.sdk.djx.core.business.view.controller.DJXDrawControllerLayout2;
import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Feed: one page per drama (episode 1, free), recommendation order. Detail: one page per episode, the app's ad
 * pages put in, locked episodes (index above freeSet, not unlocked) run the unlock flow; a finished episode
 * goes on to the next, and with infinite scroll on to the next drama. Playing time runs on the main looper.
 */
public class DJXPlayerFragment extends Fragment implements IDJXWidget {
    private static final long AD_MS = 3000;
    private static final float[] SPEEDS = {0.75f, 1f, 1.25f, 1.5f, 2f};

    private static final class AdPage {
    }

    private final DJXServiceImpl svc = DJXServiceImpl.get();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> pages = new ArrayList<>();
    private DJXWidgetDrawParams feed;
    private DJXDramaDetailConfig config;
    private IDJXDramaListener listener;
    private IDJXAdListener adListener;
    private IDJXCustomView adView;
    private long dramaId;
    private int startIndex = 1;
    private long pendingSeek;
    private FrameLayout root;
    private FrameLayout pageView;
    private TextView stateView;
    private int cur = -1;
    private long pos;
    private long lastDramaId;
    private float speed = 1f;
    private boolean loaded, playing, paused, autoPaused, unlocking, adPlaying;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing || paused) return;
            // Playback here is only a counter: each main-looper tick adds one second times speed
            // to pos, and no video is loaded or decoded, whereas the real SDK player plays the
            // episode's video stream.
            pos += (long) (1000 * speed);
            if (listener instanceof IDJXDrawListener) ((IDJXDrawListener) listener).onDurationChange(pos);
            if (pos >= svc.episodeSeconds(current().id) * 1000L) complete();
            else handler.postDelayed(this, 1000);
        }
    };

    public static DJXPlayerFragment feed(DJXWidgetDrawParams params) {
        DJXPlayerFragment f = new DJXPlayerFragment();
        f.feed = params;
        f.listener = params.mListener;
        return f;
    }

    /** Listener and ad listener come from the config, else from the given fallbacks. */
    public static DJXPlayerFragment detail(long id, int index, DJXDramaDetailConfig config, long startMs,
                                           IDJXDramaListener listener, IDJXAdListener adListener) {
        DJXPlayerFragment f = new DJXPlayerFragment();
        f.config = config != null ? config : DJXDramaDetailConfig.obtain(DJXDramaUnlockAdMode.MODE_COMMON, 0, null);
        f.listener = f.config.mListener != null ? f.config.mListener : listener;
        f.adListener = f.config.mAdListener != null ? f.config.mAdListener : adListener;
        f.dramaId = id;
        f.startIndex = Math.max(index, 1);
        f.pendingSeek = Math.max(startMs, 0);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new FrameLayout(inflater.getContext());
        root.setId(View.generateViewId());
        root.setBackgroundColor(Color.BLACK);
        root.setClickable(true);
        pageView = new FrameLayout(inflater.getContext());
        root.addView(pageView, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (root == null || !isAdded() || isHidden() || !getUserVisibleHint()) return;
        if (!loaded) load();
        else if (autoPaused) resumeVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        autoPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) autoPause();
        else onResume();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (!visible) autoPause();
        else if (isResumed()) onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        playing = false;
        unlocking = false;
        adPlaying = false;
        root = null;
        pageView = null;
    }

    private void autoPause() {
        if (playing && !paused) {
            pauseVideo();
            autoPaused = true;
        }
    }

    // ---- pages ----

    private void load() {
        loaded = true;
        List<DJXDrama> list = new ArrayList<>();
        if (feed != null) {
            if (listener instanceof IDJXDrawListener) ((IDJXDrawListener) listener).onDJXRequestStart(new HashMap<>());
            for (DJXDrama d : svc.recommended()) {
                DJXDrama e = svc.episode(d, 1);
                if (d.id == feed.mTopDramaId) list.add(0, e);
                else list.add(e);
            }
        } else {
            DJXDrama d = svc.drama(dramaId);
            if (d != null) for (int i = 1; i <= d.total; i++) list.add(svc.episode(d, i));
        }
        pages.addAll(list);
        if (feed == null && config.mAdProvider != null && config.mAdProvider.getDetailDrawAdPositions() != null) {
            adView = config.mAdProvider.getDetailAdDrawView();
            if (adView != null) {
                adView.notifyListener(this::removeAdPage);
                for (Integer p : new TreeSet<>(config.mAdProvider.getDetailDrawAdPositions())) {
                    if (p != null && p > 0 && p < pages.size()) pages.add(p, new AdPage());
                }
            }
        }
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DJXDrama d : list) maps.add(DJXServiceImpl.map(d));
        if (listener != null) listener.onDJXRequestSuccess(maps);
        showPage(feed == null ? Math.max(0, pageOf(dramaId, startIndex)) : 0);
    }

    private int pageOf(long id, int index) {
        for (int i = 0; i < pages.size(); i++) {
            Object p = pages.get(i);
            if (p instanceof DJXDrama && ((DJXDrama) p).id == id && ((DJXDrama) p).index == index) return i;
        }
        return -1;
    }

    private void removeAdPage() {
        if (cur < 0 || !(pages.get(cur) instanceof AdPage)) {
            for (int i = 0; i < pages.size(); i++) if (pages.get(i) instanceof AdPage && i != cur) {
                pages.remove(i);
                if (i < cur) cur--;
                return;
            }
            return;
        }
        pages.remove(cur);
        int p = Math.min(cur, pages.size() - 1);
        cur = -1;
        showPage(p);
    }

    /** The drama of the current page, or of the last episode page before an ad page. */
    private DJXDrama current() {
        for (int i = Math.min(cur, pages.size() - 1); i >= 0; i--) {
            if (pages.get(i) instanceof DJXDrama) return (DJXDrama) pages.get(i);
        }
        return pages.isEmpty() || !(pages.get(0) instanceof DJXDrama) ? null : (DJXDrama) pages.get(0);
    }

    private boolean isLocked(DJXDrama d) {
        return feed == null && svc.isLocked(d.id, d.index, config.mFreeSet);
    }

    private void showPage(int p) {
        if (root == null || adPlaying || p < 0 || p >= pages.size()) return;
        handler.removeCallbacks(tick);
        boolean changed = p != cur;
        cur = p;
        playing = false;
        paused = false;
        autoPaused = false;
        if (pages.get(p) instanceof AdPage) {
            render(null);
            DJXDrama d = current();
            if (changed && listener != null) listener.onDJXPageChange(p, d == null ? new HashMap<>() : DJXServiceImpl.map(d));
            if (adView != null) adView.selectHolder(p, d == null ? 0 : d.index);
            return;
        }
        DJXDrama d = (DJXDrama) pages.get(p);
        d = svc.episode(d, d.index);
        Map<String, Object> m = DJXServiceImpl.map(d);
        if (changed && listener != null) listener.onDJXPageChange(p, m);
        if (feed == null && lastDramaId != 0 && lastDramaId != d.id && listener != null) listener.onDramaSwitch(m);
        lastDramaId = d.id;
        render(d);
        if (isLocked(d)) startUnlock(d);
        else play(d);
    }

    private void next() {
        if (cur + 1 >= pages.size() && feed == null && config.mInfiniteScroll) {
            List<DJXDrama> rec = svc.recommended();
            DJXDrama here = current();
            for (int i = 0; i < rec.size(); i++) {
                if (rec.get(i).id == here.id) {
                    DJXDrama n = rec.get((i + 1) % rec.size());
                    for (int k = 1; k <= n.total; k++) pages.add(svc.episode(n, k));
                    break;
                }
            }
        }
        showPage(cur + 1);
    }

    private void render(DJXDrama d) {
        Context c = root.getContext();
        pageView.removeAllViews();
        stateView = null;
        if (d == null) {
            DJXDrama e = current();
            adView.createHolder(cur, e == null ? 0 : e.index);
            View v = adView.bindHolder(cur, e == null ? 0 : e.index);
            if (v != null) {
                if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
                pageView.addView(v, new FrameLayout.LayoutParams(-1, -1));
            }
            pageView.addView(navRow(c), bottom());
            return;
        }
        DJXDrawControllerLayout2 ctrl = new DJXDrawControllerLayout2(c);
        ctrl.setDramaDetail(svc.detail(d));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.addView(text(c, d.title, 20));
        col.addView(text(c, "第" + d.index + "集 / 共" + d.total + "集", 16));
        stateView = text(c, "", 14);
        col.addView(stateView);
        col.setOnClickListener(v -> {
            if (playing && !paused) pauseVideo();
            else if (paused) resumeVideo();
        });
        ctrl.addView(col, new FrameLayout.LayoutParams(-1, -1));
        pageView.addView(ctrl, new FrameLayout.LayoutParams(-1, -1));
        if (listener != null) {
            View v = listener.createCustomView(pageView, DJXServiceImpl.map(d));
            if (v != null) pageView.addView(v);
        }
        LinearLayout row = navRow(c);
        if (feed != null && !feed.mHideDramaEnter) {
            TextView enter = text(c, "看全集", 16);
            enter.setOnClickListener(v -> enter(current()));
            row.addView(enter);
        }
        pageView.addView(row, bottom());
        updateState();
    }

    private LinearLayout navRow(Context c) {
        LinearLayout row = new LinearLayout(c);
        TextView prev = text(c, "上一个", 16);
        prev.setOnClickListener(v -> showPage(cur - 1));
        TextView next = text(c, "下一个", 16);
        next.setOnClickListener(v -> next());
        row.addView(prev);
        row.addView(next);
        return row;
    }

    private static FrameLayout.LayoutParams bottom() {
        return new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private static TextView text(Context c, String s, int sp) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setPadding(24, 12, 24, 12);
        return t;
    }

    private void updateState() {
        DJXDrama d = current();
        if (stateView == null || d == null) return;
        stateView.setText(isLocked(d) ? "未解锁" : !playing ? "已播完" : paused ? "已暂停" : "播放中 " + speed + "x");
    }

    // ---- playing ----

    private void play(DJXDrama d) {
        playing = true;
        paused = false;
        pos = pendingSeek;
        pendingSeek = 0;
        svc.recordWatch(d.id, d.index, feed != null);
        if (listener != null) listener.onDJXVideoPlay(DJXServiceImpl.map(svc.episode(d, d.index)));
        updateState();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    private void pauseVideo() {
        paused = true;
        handler.removeCallbacks(tick);
        if (listener != null) listener.onDJXVideoPause(DJXServiceImpl.map(current()));
        updateState();
    }

    private void resumeVideo() {
        paused = false;
        autoPaused = false;
        if (listener != null) listener.onDJXVideoContinue(DJXServiceImpl.map(current()));
        updateState();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    private void complete() {
        playing = false;
        updateState();
        Map<String, Object> m = DJXServiceImpl.map(current());
        if (listener != null) listener.onDJXVideoCompletion(m);
        if (listener instanceof IDJXDrawListener) ((IDJXDrawListener) listener).onDJXVideoOver(m);
        if (feed == null) next();
    }

    /** The feed's "enter": the app's delegate, else a detail player over the feed. */
    private void enter(DJXDrama d) {
        if (d == null) return;
        if (feed.mEnterDelegate != null) {
            feed.mEnterDelegate.onEnter(requireContext(), d, (int) pos);
            return;
        }
        autoPause();
        DJXDramaDetailConfig c = feed.mDetailConfig != null ? feed.mDetailConfig
                : DJXDramaDetailConfig.obtain(DJXDramaUnlockAdMode.MODE_COMMON, feed.mDramaFree, null);
        openChild(this, root.getId(), detail(d.id, d.index, c, pos, feed.mDramaListener, feed.mAdListener));
    }

    /** Shows a detail over host's view; back closes it first. */
    static void openChild(Fragment host, int containerId, DJXPlayerFragment child) {
        host.getChildFragmentManager().beginTransaction().add(containerId, child).addToBackStack(null).commit();
        host.getParentFragmentManager().beginTransaction().setPrimaryNavigationFragment(host).commit();
    }

    // ---- unlock ----

    /** Without an app listener the SDK's own flow runs: its ad, one episode. */
    private void startUnlock(DJXDrama d) {
        if (unlocking) return;
        unlocking = true;
        IDJXDramaUnlockListener u = config.mUnlockListener;
        Map<String, Object> m = new HashMap<>();
        m.put("is_continuity_unlock", false);
        m.put("first_unlock_index", d.index);
        if (u == null) {
            rewardAd(null, d, 1, m);
            return;
        }
        boolean[] answered = {false};
        u.unlockFlowStart(d, info -> {
            if (answered[0]) return;
            answered[0] = true;
            if (info == null || info.isCancelUnlock()) {
                unlocking = false;
                u.unlockFlowEnd(d, IDJXDramaUnlockListener.UnlockErrorStatus.USER_CANCEL, m);
            } else {
                rewardAd(u, d, info.getLockSet(), m);
            }
        }, m);
    }

    /** The stand-in reward ad: plays AD_MS (pages stay put meanwhile), rewards, unlocks count episodes from d on, ends the flow. */
    private void rewardAd(IDJXDramaUnlockListener u, DJXDrama d, int count, Map<String, Object> m) {
        IDJXAdListener al = adListener;
        Map<String, Object> a = DJXServiceImpl.map(d);
        adPlaying = true;
        // No ad is requested or shown here, and the reward is always granted after AD_MS, whereas
        // a real reward ad can fail to load or be closed before the reward.
        handler.post(() -> {
            if (al != null) {
                al.onDJXAdRequest(a);
                al.onDJXAdRequestSuccess(a);
                al.onDJXAdShow(a);
                al.onDJXAdPlayStart(a);
            }
            handler.postDelayed(() -> {
                Map<String, Object> r = new HashMap<>(a);
                r.put("reward_verify", true);
                if (al != null) al.onRewardVerify(r);
                svc.unlock(d.id, d.index, Math.max(1, count));
                unlocking = false;
                adPlaying = false;
                if (al != null) al.onDJXAdPlayComplete(a);
                if (u != null) u.unlockFlowEnd(d, null, m);
                backRefresh();
            }, AD_MS);
        });
    }

    // ---- IDJXWidget ----

    @Override
    public Fragment getFragment() { return this; }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        if (adView != null) adView.onDestroy();
        adView = null;
    }

    @Override
    public void setCurrentDramaIndex(int index) {
        DJXDrama d = current();
        if (d == null) {
            startIndex = Math.max(index, 1);
            return;
        }
        int p = pageOf(d.id, index);
        if (p >= 0 && (p != cur || (!playing && !unlocking))) showPage(p);
    }

    @Override
    public int getCurrentDramaIndex() {
        DJXDrama d = current();
        return d == null ? startIndex : d.index;
    }

    @Override
    public void setCurrentPage(int position) {
        if (position != cur) showPage(position);
    }

    @Override
    public void seekTo(long ms) {
        if (playing) pos = ms;
        else pendingSeek = ms;
    }

    @Override
    public void backRefresh() {
        if (root == null || cur < 0 || !(pages.get(cur) instanceof DJXDrama)) return;
        DJXDrama d = svc.episode(current(), current().index);
        render(d);
        if (!playing && !unlocking && !isLocked(d)) play(d);
    }

    @Override
    public void openDramaGallery() {
        DJXDrama d = current();
        if (feed != null || d == null || getContext() == null) return;
        String[] items = new String[d.total];
        for (int i = 1; i <= d.total; i++) items[i - 1] = "第" + i + "集" + (svc.isLocked(d.id, i, config.mFreeSet) ? " (未解锁)" : "");
        new AlertDialog.Builder(getContext()).setTitle(d.title)
                .setItems(items, (dialog, which) -> setCurrentDramaIndex(which + 1)).show();
    }

    @Override
    public void openMoreDialog() {
        DJXDrama d = current();
        if (d == null || getContext() == null) return;
        boolean report = config != null && config.mCustomReport != null;
        String[] items = new String[SPEEDS.length + (report ? 1 : 0)];
        for (int i = 0; i < SPEEDS.length; i++) items[i] = SPEEDS[i] + "x";
        if (report) items[SPEEDS.length] = "举报";
        new AlertDialog.Builder(getContext()).setItems(items, (dialog, which) -> {
            if (which < SPEEDS.length) setSpeedPlay(SPEEDS[which], DJXPlaySpeedScope.DJX_VIDEO_SPEED_SCOPE_DRAMA);
            else config.mCustomReport.onEnterCustomReport(getContext(), svc.episode(d, d.index).groupId);
        }).show();
    }

    @Override
    public void setSpeedPlay(float speed, DJXPlaySpeedScope scope) {
        this.speed = speed;
        updateState();
    }
}
