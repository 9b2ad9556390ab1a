// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): the catalogue (stories.json) and the user's favourites, history, unlocks and login,
// kept in SharedPreferences "nov_sdk"; answers service calls on the main thread.
package com.bytedance.sdk.nov.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXUser;
import com.bytedance.sdk.nov.api.model.NovCategory;
import com.bytedance.sdk.nov.api.model.NovStory;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class NovStore implements INovService {
    static final class Chapter { String title; String text; }

    static final class Item { int id; String title; String author; String desc; String cover; int categoryId; int hot; int free; List<Chapter> chapters; }

    static final class Category { int id; String name; }

    static final class Data { List<Category> categories; List<Item> stories; }

    private static final String FAV = "favorites";
    private static final String HISTORY = "history";
    private static final String UNLOCKS = "unlocks";
    private static final String LOGIN = "login";

    private final Data data;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());

    NovStore(Context context) {
        prefs = context.getSharedPreferences("nov_sdk", Context.MODE_PRIVATE);
        try (Reader r = new InputStreamReader(NovStore.class.getResourceAsStream("stories.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, Data.class);
        } catch (Exception e) {
            throw new IllegalStateException("stories.json missing", e);
        }
    }

    static DJXError error(int code, String msg) {
        return new DJXError(code, msg);
    }

    // ---- catalogue and user state ----

    Item item(int id) {
        for (Item i : data.stories) if (i.id == id) return i;
        return null;
    }

    NovStory story(Item i) {
        String cat = "";
        for (Category c : data.categories) if (c.id == i.categoryId) cat = c.name;
        return new NovStory(i.id, i.title, i.author, i.desc, i.cover, cat, i.chapters.size(), ids(FAV).contains(i.id));
    }

    NovStory story(int id) {
        Item i = item(id);
        return i == null ? null : story(i);
    }

    private List<Integer> ids(String key) {
        List<Integer> out = new ArrayList<>();
        for (String s : prefs.getString(key, "").split(",")) if (!s.isEmpty()) out.add(Integer.parseInt(s));
        return out;
    }

    private void putIds(String key, List<Integer> ids) {
        StringBuilder b = new StringBuilder();
        for (Integer id : ids) b.append(b.length() == 0 ? "" : ",").append(id);
        prefs.edit().putString(key, b.toString()).apply();
    }

    private List<NovStory> stories(List<Integer> ids) {
        List<NovStory> out = new ArrayList<>();
        for (Integer id : ids) {
            NovStory s = story(id);
            if (s != null) out.add(s);
        }
        return out;
    }

    /** Most recent first. */
    private void moveToFront(String key, int id, boolean add) {
        List<Integer> list = ids(key);
        list.remove(Integer.valueOf(id));
        if (add) list.add(0, id);
        putIds(key, list);
    }

    void setFavorite(int id, boolean favorite) { moveToFront(FAV, id, favorite); }

    void recordHistory(int id) { moveToFront(HISTORY, id, true); }

    boolean isUnlocked(int storyId, int chapterNo) {
        Item i = item(storyId);
        return i == null || chapterNo <= i.free || prefs.getStringSet(UNLOCKS, Collections.emptySet()).contains(storyId + ":" + chapterNo);
    }

    void unlock(int storyId, int chapterNo) {
        Set<String> set = new HashSet<>(prefs.getStringSet(UNLOCKS, Collections.emptySet()));
        set.add(storyId + ":" + chapterNo);
        prefs.edit().putStringSet(UNLOCKS, set).apply();
    }

    /** Stories not read yet first, then by popularity. */
    List<NovStory> feed() {
        List<Integer> read = ids(HISTORY);
        List<Item> items = new ArrayList<>(data.stories);
        Collections.sort(items, (a, b) -> read.contains(a.id) != read.contains(b.id)
                ? (read.contains(a.id) ? 1 : -1) : Integer.compare(b.hot, a.hot));
        List<NovStory> out = new ArrayList<>();
        for (Item i : items) out.add(story(i));
        return out;
    }

    List<NovStory> favorites() { return stories(ids(FAV)); }

    List<NovStory> history() { return stories(ids(HISTORY)); }

    List<NovCategory> categories() {
        List<NovCategory> out = new ArrayList<>();
        for (Category c : data.categories) out.add(new NovCategory(c.id, c.name, byCategory(c.id, 0).size()));
        return out;
    }

    /** order 1: most popular first; otherwise catalogue order. */
    List<NovStory> byCategory(int categoryId, int order) {
        List<Item> items = new ArrayList<>();
        for (Item i : data.stories) if (i.categoryId == categoryId) items.add(i);
        if (order == 1) Collections.sort(items, (a, b) -> Integer.compare(b.hot, a.hot));
        List<NovStory> out = new ArrayList<>();
        for (Item i : items) out.add(story(i));
        return out;
    }

    // ---- service ----

    private static <T> List<T> page(List<T> list, int page, int count) {
        int from = Math.max(0, (page - 1) * count);
        return from >= list.size() || count <= 0 ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + count)));
    }

    private <T> void ok(INovCallback<T> cb, T data) {
        if (cb != null) main.post(() -> cb.onSuccess(data, null));
    }

    private void fail(INovCallback<?> cb, int code, String msg) {
        if (cb != null) main.post(() -> cb.onError(error(code, msg)));
    }

    @Override
    public void requestCategoryList(INovCallback<List<NovCategory>> callback) { ok(callback, categories()); }

    @Override
    public void searchStory(String keyword, boolean isFuzzy, int page, int count, INovCallback<List<NovStory>> callback) {
        String k = keyword == null ? "" : keyword.trim();
        List<NovStory> out = new ArrayList<>();
        for (Item i : data.stories) {
            boolean hit = isFuzzy ? i.title.contains(k) || i.author.contains(k) || i.desc.contains(k)
                    : i.title.equals(k) || i.author.equals(k);
            if (!k.isEmpty() && hit) out.add(story(i));
        }
        ok(callback, page(out, page, count));
    }

    @Override
    public void requestStoryByCategory(int categoryId, int order, int page, int count, INovCallback<List<NovStory>> callback) {
        ok(callback, page(byCategory(categoryId, order), page, count));
    }

    @Override
    public void requestStoryByIds(List<Integer> ids, int page, int count, INovCallback<List<NovStory>> callback) {
        List<NovStory> out = stories(ids == null ? new ArrayList<>() : ids);
        if (out.isEmpty()) fail(callback, 404, "story not found: " + ids);
        else ok(callback, page(out, page, count));
    }

    @Override
    public void requestStoryFeed(int page, int count, int type, INovCallback<List<NovStory>> callback) {
        ok(callback, page(feed(), page, count));
    }

    @Override
    public void getStoryHistory(int page, int count, INovCallback<List<NovStory>> callback) {
        ok(callback, page(history(), page, count));
    }

    @Override
    public void getStoryFavorite(int page, int count, INovCallback<List<NovStory>> callback) {
        ok(callback, page(favorites(), page, count));
    }

    @Override
    public void storyFavorite(int storyId, INovCallback<Boolean> callback) { favorite(storyId, true, callback); }

    @Override
    public void storyFavoriteCancel(int storyId, INovCallback<Boolean> callback) { favorite(storyId, false, callback); }

    private void favorite(int storyId, boolean favorite, INovCallback<Boolean> callback) {
        if (item(storyId) == null) {
            fail(callback, 404, "story not found: " + storyId);
            return;
        }
        setFavorite(storyId, favorite);
        ok(callback, true);
    }

    @Override
    public void login(String signedParams, INovCallback<DJXUser> callback) {
        if (signedParams == null || signedParams.isEmpty()) {
            fail(callback, 401, "signed params empty");
            return;
        }
        prefs.edit().putBoolean(LOGIN, true).apply();
        ok(callback, new DJXUser());
    }

    @Override
    public void logout(INovCallback<DJXUser> callback) {
        prefs.edit().putBoolean(LOGIN, false).apply();
        ok(callback, null);
    }

    @Override
    public boolean isLogin() { return prefs.getBoolean(LOGIN, false); }
}
