// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): the reader, built in code. It pages the
// story's chapters, shows the options of NovReaderConfig and raises the listener and provider calls.
package com.bytedance.sdk.nov.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bytedance.sdk.nov.api.iface.INovLockerViewProvider;
import com.bytedance.sdk.nov.api.iface.INovMenuDialogViewProvider;
import com.bytedance.sdk.nov.api.iface.INovMiddleLineAdProvider;
import com.bytedance.sdk.nov.api.iface.INovMiddlePageAdProvider;
import com.bytedance.sdk.nov.api.iface.INovReaderListener;
import com.bytedance.sdk.nov.api.iface.INovUnlockListener;
import com.bytedance.sdk.nov.api.model.NovPage;
import com.bytedance.sdk.nov.api.model.NovStory;
import com.bytedance.sdk.nov.api.params.NovReaderConfig;
import com.bytedance.sdk.nov.api.widget.AbsNovBannerView;
import com.bytedance.sdk.nov.api.widget.AbsNovLineView;
import com.bytedance.sdk.nov.api.widget.AbsNovLockerView;
import com.bytedance.sdk.nov.api.widget.AbsNovMenuDialogView;
import com.bytedance.sdk.nov.api.widget.AbsNovPageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

public class NovReaderFragment extends Fragment {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private NovStory story;
    private NovReaderConfig config;
    private NovStore store;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<NovPage> pages = new ArrayList<>();
    private final List<List<String>> pageLines = new ArrayList<>();
    private final List<View> themed = new ArrayList<>();
    private int idx;
    private int turned;
    private boolean adShowing, endShowing, locked, appLocked, menuShown, night, entered, closed;
    private String checkedChapter;
    private LinearLayout root;
    private TextView header;
    private FrameLayout content;
    private FrameLayout overlay;
    private AbsNovBannerView banner;
    private AbsNovMenuDialogView customMenu;

    static NovReaderFragment create(NovStory story, NovReaderConfig config) {
        NovReaderFragment f = new NovReaderFragment();
        f.story = story;
        f.config = config != null ? config : new NovReaderConfig();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        store = NovSdk.store();
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        header = text(ctx, "", 16);
        root.addView(header);
        root.addView(text(ctx, summary(), 12));
        FrameLayout body = new FrameLayout(ctx);
        content = new FrameLayout(ctx);
        overlay = new FrameLayout(ctx);
        overlay.setVisibility(View.GONE);
        overlay.setClickable(true);
        body.addView(content, new FrameLayout.LayoutParams(MATCH, MATCH));
        body.addView(overlay, new FrameLayout.LayoutParams(MATCH, MATCH));
        root.addView(body, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        LinearLayout bar = new LinearLayout(ctx);
        bar.addView(button(ctx, "上一页", v -> prev()), new LinearLayout.LayoutParams(0, WRAP, 1f));
        bar.addView(button(ctx, "目录", v -> toggleMenu()), new LinearLayout.LayoutParams(0, WRAP, 1f));
        bar.addView(button(ctx, "夜间", v -> toggleTheme((Button) v)), new LinearLayout.LayoutParams(0, WRAP, 1f));
        bar.addView(button(ctx, "下一页", v -> next()), new LinearLayout.LayoutParams(0, WRAP, 1f));
        root.addView(bar);
        if (config != null && config.getBannerViewAdProvider() != null) {
            banner = config.getBannerViewAdProvider().getView();
            if (banner != null) {
                int h = banner.getRealMeasureHeight();
                root.addView(banner, new LinearLayout.LayoutParams(MATCH, h > 0 ? h : WRAP));
            }
        }
        paint();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                back();
            }
        });
        if (story == null || store == null || store.item(story.getId()) == null) {
            header.setText("故事不存在");
            return;
        }
        load(story);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (entered && listener() != null) listener().onExit(info(null));
    }

    private INovReaderListener listener() { return config == null ? null : config.getReaderListener(); }

    private void load(NovStory s) {
        if (entered && listener() != null) listener().onExit(info(null));
        story = store.story(s.getId());
        pages.clear();
        pageLines.clear();
        int cap = Math.max(60, 2400 / config.getDefaultTextSize());
        List<NovStore.Chapter> chapters = store.item(story.getId()).chapters;
        for (int c = 0; c < chapters.size(); c++) {
            List<List<String>> chPages = new ArrayList<>();
            List<String> cur = new ArrayList<>();
            int len = 0;
            for (String para : chapters.get(c).text.split("\n")) {
                if (!cur.isEmpty() && len + para.length() > cap) {
                    chPages.add(cur);
                    cur = new ArrayList<>();
                    len = 0;
                }
                cur.add(para);
                len += para.length();
            }
            if (!cur.isEmpty()) chPages.add(cur);
            for (int p = 0; p < chPages.size(); p++) {
                pages.add(new NovPage(story.getId(), String.valueOf(c + 1), chapters.get(c).title, p, chPages.size()));
                pageLines.add(chPages.get(p));
            }
        }
        idx = 0;
        turned = 0;
        checkedChapter = null;
        entered = true;
        store.recordHistory(story.getId());
        if (listener() != null) listener().onEnter(info(null));
        show();
    }

    private Map<String, Object> info(NovPage page) {
        Map<String, Object> m = new HashMap<>();
        m.put("storyInfo", story);
        m.put("storyId", story.getId());
        if (page != null) {
            m.put("chapterId", page.getChapterId());
            m.put("chapterTitle", page.getChapterTitle());
            m.put("pageIndex", page.getPageIndex());
        }
        return m;
    }

    private String summary() {
        if (config == null) return "";
        String[] modes = {"左右平移", "仿真翻页", "覆盖翻页", "上下滑动"};
        return "翻页：" + modes[config.getDefaultPageTurnMode().ordinal()] + "  字号：" + config.getDefaultTextSize()
                + "  解锁广告：" + (config.getRewardAdMode() == NovReaderConfig.NovRewardAdMode.MODE_CUSTOM ? "自定义" : "SDK")
                + "\n解锁视图：" + (config.getCustomLockerViewProvider() != null ? "自定义" : "默认")
                + "  菜单：" + (config.getCustomMenuDialogViewProvider() != null ? "自定义" : "默认")
                + "  锁章拦截：" + onOff(config.getLockerInterceptor() != null)
                + "\n段间广告：" + onOff(config.getMiddleLineAdProvider() != null)
                + "  页间广告：" + onOff(config.getMiddlePageAdProvider() != null)
                + "  底部横幅：" + onOff(config.getBannerViewAdProvider() != null)
                + "  书末推荐：" + config.getEndPageRecSize() + "本"
                + (config.getEndPageCardStyle() == NovReaderConfig.NovEndPageCardStyle.STYLE_MIX ? "（图文）" : "（文字）");
    }

    private static String onOff(boolean on) { return on ? "开" : "关"; }

    private void show() {
        adShowing = false;
        endShowing = false;
        hideMenu();
        NovPage page = pages.get(idx);
        int chapterNo = Integer.parseInt(page.getChapterId());
        if (!page.getChapterId().equals(checkedChapter)) {
            checkedChapter = page.getChapterId();
            Pair<Boolean, String> answer = listener() != null ? listener().onChapterSelected(info(page)) : null;
            appLocked = answer != null && Boolean.TRUE.equals(answer.getFirst());
        }
        locked = appLocked || !store.isUnlocked(story.getId(), chapterNo)
                || (config.getLockerInterceptor() != null && config.getLockerInterceptor().onInterceptPage(page));
        header.setText(story.getTitle() + " · 第" + chapterNo + "章 " + page.getChapterTitle()
                + "  " + (page.getPageIndex() + 1) + "/" + page.getPageCount() + (locked ? "  🔒" : ""));
        content.removeAllViews();
        themed.clear();
        if (locked) {
            showLocker(page);
            return;
        }
        Context ctx = requireContext();
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        List<String> lines = pageLines.get(idx);
        INovMiddleLineAdProvider lp = config.getMiddleLineAdProvider();
        int start = lp != null ? lp.getStartLineNumber() : 0;
        int interval = lp != null ? lp.getInsertInterval(lines.size()) : 0;
        for (int i = 0; i < lines.size(); i++) {
            TextView tv = text(ctx, "　　" + lines.get(i), config.getDefaultTextSize());
            themed.add(tv);
            col.addView(tv);
            int n = i + 1;
            if (start > 0 && (n == start || (interval > 0 && n > start && (n - start) % interval == 0))) {
                AbsNovLineView line = lp.getView();
                if (line != null) {
                    int h = line.getRealMeasureHeight();
                    themed.add(line);
                    col.addView(line, new LinearLayout.LayoutParams(MATCH, h > 0 ? h : WRAP));
                }
            }
        }
        ScrollView sv = new ScrollView(ctx);
        sv.addView(col);
        content.addView(sv, new FrameLayout.LayoutParams(MATCH, MATCH));
        paint();
        if (listener() != null) listener().onPageSelected(info(page));
    }

    private void showLocker(NovPage page) {
        Context ctx = requireContext();
        INovLockerViewProvider provider = config.getCustomLockerViewProvider();
        AbsNovLockerView lockerView = provider != null ? provider.getView() : null;
        View unlockButton;
        if (lockerView != null) {
            int h = lockerView.getRealMeasureHeight();
            detach(lockerView);
            content.addView(lockerView, new FrameLayout.LayoutParams(MATCH, h > 0 ? h : MATCH));
            themed.add(lockerView);
            unlockButton = lockerView.getUnlockButton();
        } else {
            LinearLayout box = new LinearLayout(ctx);
            box.setOrientation(LinearLayout.VERTICAL);
            box.addView(text(ctx, "第" + page.getChapterId() + "章「" + page.getChapterTitle() + "」未解锁", 18));
            unlockButton = button(ctx, "观看激励视频解锁本章", null);
            box.addView(unlockButton);
            content.addView(box);
        }
        if (unlockButton != null) unlockButton.setOnClickListener(v -> unlock(page));
        paint();
    }

    private void unlock(NovPage page) {
        INovUnlockListener ul = config.getUnlockListener();
        if (ul != null) ul.onUnlockStart(story, page);
        if (ul != null && config.getRewardAdMode() == NovReaderConfig.NovRewardAdMode.MODE_CUSTOM) {
            ul.onShowCustomAd(new INovUnlockListener.CustomAdCallback() {
                @Override
                public void onShow(String adId) {
                    main.post(() -> { if (header != null) header.setText(story.getTitle() + " · 广告播放中"); });
                }

                @Override
                public void onRewardVerify(NovRewardAdResult result) {
                    main.post(() -> unlockEnd(page, result != null && result.isRewardValid()));
                }
            });
        } else {
            // SDK mode: the stand-in's own reward ad is a plain stand-in that completes at once.
            unlockEnd(page, true);
        }
    }

    private void unlockEnd(NovPage page, boolean success) {
        if (success) store.unlock(page.getStoryId(), Integer.parseInt(page.getChapterId()));
        INovUnlockListener ul = config.getUnlockListener();
        if (ul != null) ul.onUnlockEnd(success, success ? null : INovUnlockListener.UnlockErrorStatus.REWARD_INVALID, story, page);
        if (isAdded() && !closed && page.getStoryId() == story.getId() && page.getChapterId().equals(pages.get(idx).getChapterId())) {
            checkedChapter = null;
            show();
            if (!success) header.setText(header.getText() + "  解锁失败");
        }
    }

    private void next() {
        hideMenu();
        if (pages.isEmpty() || endShowing || (locked && !adShowing)) return;
        INovMiddlePageAdProvider mp = config.getMiddlePageAdProvider();
        if (!adShowing && mp != null) {
            int interval = mp.getPageInterval();
            turned++;
            if (interval > 0 && turned % interval == 0) {
                showAdPage(mp);
                return;
            }
        }
        adShowing = false;
        if (idx == pages.size() - 1) {
            showEnd();
            return;
        }
        idx++;
        show();
    }

    private void prev() {
        if (pages.isEmpty()) return;
        if (adShowing || endShowing) show();
        else if (idx > 0) {
            idx--;
            show();
        }
    }

    private void showAdPage(INovMiddlePageAdProvider mp) {
        adShowing = true;
        content.removeAllViews();
        themed.clear();
        header.setText(story.getTitle() + " · 广告");
        AbsNovPageView page = mp.getView();
        if (page != null) {
            detach(page);
            themed.add(page);
            content.addView(page, new FrameLayout.LayoutParams(MATCH, MATCH));
        }
    }

    private void showEnd() {
        endShowing = true;
        if (listener() != null) listener().onBookEnd(info(pages.get(idx)));
        Context ctx = requireContext();
        content.removeAllViews();
        themed.clear();
        header.setText(story.getTitle() + " · 全书完");
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(text(ctx, "—— 全书完 ——\n为你推荐", 16));
        int left = config.getEndPageRecSize();
        for (NovStory s : store.feed()) {
            if (left <= 0) break;
            if (s.getId() == story.getId()) continue;
            left--;
            String card = config.getEndPageCardStyle() == NovReaderConfig.NovEndPageCardStyle.STYLE_MIX
                    ? "《" + s.getTitle() + "》" + s.getAuthor() + "\n" + s.getDesc() + "\n" + s.getCoverUrl()
                    : "《" + s.getTitle() + "》";
            TextView tv = text(ctx, card, 14);
            tv.setOnClickListener(v -> load(s));
            col.addView(tv);
        }
        ScrollView sv = new ScrollView(ctx);
        sv.addView(col);
        content.addView(sv);
        paint();
    }

    private void toggleMenu() {
        if (menuShown) {
            hideMenu();
            return;
        }
        if (pages.isEmpty()) return;
        menuShown = true;
        overlay.removeAllViews();
        overlay.setVisibility(View.VISIBLE);
        INovMenuDialogViewProvider provider = config.getCustomMenuDialogViewProvider();
        if (provider != null && customMenu == null) customMenu = provider.getView();
        if (customMenu != null) {
            detach(customMenu);
            overlay.addView(customMenu, new FrameLayout.LayoutParams(MATCH, MATCH));
            customMenu.onMenuDialogShow();
            return;
        }
        Context ctx = requireContext();
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(night ? 0xEE333333 : 0xEEF5F5F5);
        boolean fav = store.story(story.getId()).isFavorite();
        col.addView(button(ctx, fav ? "移出书架" : "加入书架", v -> {
            store.setFavorite(story.getId(), !fav);
            hideMenu();
        }));
        for (NovPage p : pages) {
            if (p.getPageIndex() != 0) continue;
            int no = Integer.parseInt(p.getChapterId());
            col.addView(button(ctx, "第" + no + "章 " + p.getChapterTitle()
                    + (store.isUnlocked(story.getId(), no) ? "" : " 🔒"), v -> {
                idx = pages.indexOf(p);
                show();
            }));
        }
        ScrollView sv = new ScrollView(ctx);
        sv.addView(col);
        overlay.addView(sv);
    }

    private void hideMenu() {
        if (!menuShown) return;
        menuShown = false;
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
        if (customMenu != null) customMenu.onMenuDialogHide();
    }

    private void toggleTheme(Button b) {
        night = !night;
        b.setText(night ? "日间" : "夜间");
        int color = night ? 0xFF222222 : Color.WHITE;
        paint();
        for (View v : themed) {
            if (v instanceof AbsNovLineView) ((AbsNovLineView) v).updateByTheme(color);
            else if (v instanceof AbsNovPageView) ((AbsNovPageView) v).updateByTheme(color);
            else if (v instanceof AbsNovLockerView) ((AbsNovLockerView) v).updateByTheme(color);
        }
        if (banner != null) banner.updateByTheme(color);
        if (customMenu != null) customMenu.updateByTheme(color);
    }

    private void paint() {
        root.setBackgroundColor(night ? 0xFF222222 : Color.WHITE);
        int fg = night ? 0xFFCCCCCC : 0xFF333333;
        header.setTextColor(fg);
        for (View v : themed) if (v instanceof TextView) ((TextView) v).setTextColor(fg);
    }

    private void back() {
        if (menuShown) {
            hideMenu();
            return;
        }
        INovReaderListener l = listener();
        if (l != null && story != null && l.isDelegateBackPressed()) {
            l.onBackPressed(requireActivity(), store.story(story.getId()), new INovReaderListener.INovBackCallback() {
                @Override
                public void onShelf() {
                    store.setFavorite(story.getId(), true);
                }

                @Override
                public void onFinished() {
                    close();
                }
            });
        } else {
            close();
        }
    }

    private void close() {
        if (closed) return;
        closed = true;
        FragmentActivity a = getActivity();
        if (a instanceof NovReaderActivity) a.finish();
        else if (isAdded()) getParentFragmentManager().popBackStack();
    }

    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    static TextView text(Context ctx, String s, int sp) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setPadding(24, 12, 24, 12);
        return tv;
    }

    static Button button(Context ctx, String s, View.OnClickListener l) {
        Button b = new Button(ctx);
        b.setText(s);
        b.setOnClickListener(l);
        return b;
    }
}
