// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the catalogue (dramas.json), the user's state on the device, the service answers.
package com.bytedance.sdk.djx.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.djx.DJXSdk;
import com.bytedance.sdk.djx.IDJXService;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXEpisodeStatus;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXLock;
import com.bytedance.sdk.djx.model.DJXOthers;
import com.bytedance.sdk.djx.model.DJXUser;
import com.bytedance.sdk.djx.model.DramaDetail;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class DJXServiceImpl implements IDJXService {
    private static final DJXServiceImpl INSTANCE = new DJXServiceImpl();

    public static DJXServiceImpl get() { return INSTANCE; }

    /** What the user did; saved as JSON in SharedPreferences. Times in milliseconds (the models carry seconds). */
    private static final class State {
        Map<String, Long> favors = new HashMap<>();
        Map<String, Long> likes = new HashMap<>();
        Map<String, TreeSet<Integer>> unlocked = new HashMap<>();
        Map<String, long[]> history = new HashMap<>();
        String login;
        boolean personRec = true;
    }

    private static final class Item {
        DJXDrama drama;
        int likes;
        int episodeSeconds;
    }

    private final Gson gson = new Gson();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Long, Item> catalogue = new HashMap<>();
    private final List<Long> order = new ArrayList<>();
    private SharedPreferences prefs;
    private State state = new State();

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("djx_standin", Context.MODE_PRIVATE);
        State saved = gson.fromJson(prefs.getString("state", "{}"), State.class);
        if (saved != null) state = saved;
    }

    public boolean start() {
        if (prefs == null) return false;
        if (!catalogue.isEmpty()) return true;
        // The catalogue comes only from a bundled resource, with no network request, and
        // createTime is set relative to the current time, whereas the real service fetches its
        // dramas from a server.
        try (InputStream in = DJXServiceImpl.class.getResourceAsStream("/com/bytedance/sdk/djx/dramas.json")) {
            if (in == null) return false;
            long now = System.currentTimeMillis() / 1000;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("dramas")) {
                JsonObject o = e.getAsJsonObject();
                Item it = new Item();
                it.drama = gson.fromJson(o, DJXDrama.class);
                it.drama.createTime = now - o.get("onlineDaysAgo").getAsLong() * 86400;
                it.likes = o.get("likeCount").getAsInt();
                it.episodeSeconds = o.get("episodeSeconds").getAsInt();
                catalogue.put(it.drama.id, it);
                order.add(it.drama.id);
            }
            return true;
        } catch (Exception e) {
            catalogue.clear();
            order.clear();
            return false;
        }
    }

    private void save() {
        if (prefs != null) prefs.edit().putString("state", gson.toJson(state)).apply();
    }

    // ---- drama objects and maps, also used by the widgets ----

    /** A fresh copy with the user's state, at the last watched episode (or 1). */
    public DJXDrama drama(long id) {
        Item it = catalogue.get(id);
        if (it == null) return null;
        long[] h = state.history.get(String.valueOf(id));
        return episode(it.drama, h == null ? 1 : (int) h[0]);
    }

    /** A fresh copy of drama d at episode index, with the user's state. */
    public DJXDrama episode(DJXDrama d, int index) {
        DJXDrama c = gson.fromJson(gson.toJson(catalogue.get(d.id).drama), DJXDrama.class);
        String k = String.valueOf(c.id);
        Long fav = state.favors.get(k);
        c.isFavor = fav != null;
        c.favoriteTime = fav == null ? 0 : fav / 1000;
        c.favoriteCount += fav == null ? 0 : 1;
        long[] h = state.history.get(k);
        c.actionTime = h == null ? 0 : h[1] / 1000;
        TreeSet<Integer> u = state.unlocked.get(k);
        c.unlockIndex = u == null || u.isEmpty() ? 0 : u.last();
        c.index = index;
        c.groupId = c.id * 1000 + index;
        return c;
    }

    public static Map<String, Object> map(DJXDrama d) {
        Map<String, Object> m = new HashMap<>();
        m.put("drama_id", d.id);
        m.put("title", d.title);
        m.put("cover_image", d.coverImage);
        m.put("status", d.status);
        m.put("total", d.total);
        m.put("unlock_index", d.unlockIndex);
        m.put("index", d.index);
        m.put("type", d.type);
        m.put("desc", d.desc);
        m.put("icp_number", d.icpNumber);
        m.put("script_name", d.scriptName);
        m.put("script_author", d.scriptAuthor);
        m.put("create_time", d.createTime);
        m.put("action_time", d.actionTime);
        m.put("group_id", d.groupId);
        m.put("episode_status_list", d.episodeStatusList);
        m.put("favorite_state", d.isFavor);
        m.put("favorite_time", d.favoriteTime);
        m.put("favorite_count", d.favoriteCount);
        return m;
    }

    public DramaDetail detail(DJXDrama d) {
        Long t = state.likes.get(d.id + ":" + d.index);
        return new DramaDetail(d, t != null, likeCount(d.id, d.index), t == null ? 0 : t / 1000, episodeSeconds(d.id));
    }

    public int episodeSeconds(long id) {
        Item it = catalogue.get(id);
        return it == null ? 60 : it.episodeSeconds;
    }

    private int likeCount(long id, int index) {
        return catalogue.get(id).likes * 10 / (index + 9) + (state.likes.containsKey(id + ":" + index) ? 1 : 0);
    }

    public boolean isLocked(long id, int index, int freeSet) {
        TreeSet<Integer> u = state.unlocked.get(String.valueOf(id));
        return index > freeSet && (u == null || !u.contains(index));
    }

    /** Unlocks count episodes from index on. */
    public void unlock(long id, int index, int count) {
        Item it = catalogue.get(id);
        if (it == null) return;
        TreeSet<Integer> u = state.unlocked.get(String.valueOf(id));
        if (u == null) state.unlocked.put(String.valueOf(id), u = new TreeSet<>());
        for (int i = index; i < index + count && i <= it.drama.total; i++) u.add(i);
        save();
    }

    /** Records a watched episode; keep leaves an existing record as it is. */
    public void recordWatch(long id, int index, boolean keep) {
        if (keep && state.history.containsKey(String.valueOf(id))) return;
        state.history.put(String.valueOf(id), new long[]{index, System.currentTimeMillis()});
        save();
    }

    /** All dramas: personal order (liked categories first, unwatched first) unless switched off or in teen mode. */
    public List<DJXDrama> recommended() {
        List<DJXDrama> all = all();
        Comparator<DJXDrama> hot = (a, b) -> Integer.compare(b.favoriteCount, a.favoriteCount);
        if (state.personRec && !DJXSdk.isTeenagerMode()) {
            Set<String> liked = new HashSet<>();
            for (DJXDrama d : all) if (d.isFavor || d.actionTime > 0) liked.add(d.type);
            all.sort(Comparator.comparing((DJXDrama d) -> d.actionTime > 0)
                    .thenComparing(d -> !liked.contains(d.type)).thenComparing(hot));
        } else {
            all.sort(hot);
        }
        return all;
    }

    public boolean isPersonRec() { return state.personRec; }

    public void setPersonRec(boolean on) {
        state.personRec = on;
        save();
    }

    private List<DJXDrama> all() {
        List<DJXDrama> list = new ArrayList<>();
        for (Long id : order) list.add(drama(id));
        return list;
    }

    private static <T> List<T> page(List<T> all, int page, int count) {
        if (count <= 0) return all;
        int from = (Math.max(page, 1) - 1) * count;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + count)));
    }

    // ---- answers ----

    private void post(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    private <T> void ok(IDJXCallback<T> cb, T data) {
        if (cb != null) post(() -> cb.onSuccess(data, new DJXOthers()));
    }

    private void fail(IDJXCallback<?> cb, int code, String msg) {
        if (cb != null) post(() -> cb.onError(new DJXError(code, msg)));
    }

    private boolean ready(IDJXCallback<?> cb) {
        if (catalogue.isEmpty()) fail(cb, -1, "sdk not started");
        return !catalogue.isEmpty();
    }

    private boolean known(long id, IDJXCallback<?> cb) {
        if (!ready(cb)) return false;
        if (!catalogue.containsKey(id)) fail(cb, 1, "drama " + id + " not found");
        return catalogue.containsKey(id);
    }

    @Override
    public boolean isLogin() { return state.login != null; }

    @Override
    public void login(String signedParams, IDJXCallback<DJXUser> callback) {
        if (signedParams == null || signedParams.isEmpty()) {
            fail(callback, 2, "empty signed params");
            return;
        }
        state.login = signedParams;
        save();
        ok(callback, new DJXUser());
    }

    @Override
    public void logout(IDJXCallback<DJXUser> callback) {
        state.login = null;
        save();
        ok(callback, new DJXUser());
    }

    @Override
    public void requestDramaCategoryList(IDJXCallback<List<String>> callback) {
        if (!ready(callback)) return;
        Set<String> types = new LinkedHashSet<>();
        for (Long id : order) types.add(catalogue.get(id).drama.type);
        ok(callback, new ArrayList<>(types));
    }

    @Override
    public void requestAllDramaByRecommend(int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        if (ready(callback)) ok(callback, page(recommended(), page, count));
    }

    @Override
    public void requestAllDrama(int page, int count, boolean orderByHot, IDJXCallback<List<DJXDrama>> callback) {
        if (!ready(callback)) return;
        List<DJXDrama> all = all();
        all.sort(orderByHot ? (a, b) -> Integer.compare(b.favoriteCount, a.favoriteCount)
                : (a, b) -> Long.compare(b.createTime, a.createTime));
        ok(callback, page(all, page, count));
    }

    @Override
    public void requestDramaByCategory(String category, int page, int count, int order, IDJXCallback<List<DJXDrama>> callback) {
        if (!ready(callback)) return;
        List<DJXDrama> list = new ArrayList<>();
        for (DJXDrama d : all()) if (d.type.equals(category)) list.add(d);
        list.sort(order == 1 ? (a, b) -> Long.compare(b.createTime, a.createTime)
                : (a, b) -> Integer.compare(b.favoriteCount, a.favoriteCount));
        ok(callback, page(list, page, count));
    }

    /** Title contains the query; fuzzy also matches category, description, script name, or all query characters in the title. */
    @Override
    public void searchDrama(String query, boolean fuzzy, int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        if (!ready(callback)) return;
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<DJXDrama> list = new ArrayList<>();
        if (!q.isEmpty()) {
            for (DJXDrama d : all()) {
                String title = d.title.toLowerCase(Locale.ROOT);
                boolean hit = title.contains(q);
                if (!hit && fuzzy) {
                    hit = d.type.contains(q) || d.desc.toLowerCase(Locale.ROOT).contains(q) || d.scriptName.contains(q);
                    for (int i = 0; !hit && i < q.length(); i++) {
                        if (title.indexOf(q.charAt(i)) < 0) break;
                        hit = i == q.length() - 1;
                    }
                }
                if (hit) list.add(d);
            }
        }
        ok(callback, page(list, page, count));
    }

    @Override
    public void requestDrama(List<Long> ids, IDJXCallback<List<DJXDrama>> callback) {
        if (!ready(callback)) return;
        List<DJXDrama> list = new ArrayList<>();
        if (ids != null) for (Long id : ids) if (id != null && catalogue.containsKey(id)) list.add(drama(id));
        ok(callback, list);
    }

    @Override
    public void getEpisodesStatus(long dramaId, int freeSet, IDJXCallback<List<DJXEpisodeStatus>> callback) {
        if (!known(dramaId, callback)) return;
        List<DJXEpisodeStatus> list = new ArrayList<>();
        for (int i = 1; i <= catalogue.get(dramaId).drama.total; i++) list.add(new DJXEpisodeStatus(i, isLocked(dramaId, i, freeSet)));
        ok(callback, list);
    }

    @Override
    public void verifyDramaParams(int total, int freeSet, int lockSet, IDJXCallback<DJXLock> callback) {
        if (total <= 0 || freeSet < 0 || freeSet > total || lockSet < 1 || lockSet > total) {
            fail(callback, 3, "invalid total/freeSet/lockSet: " + total + "/" + freeSet + "/" + lockSet);
        } else {
            ok(callback, new DJXLock());
        }
    }

    @Override
    public void favorDrama(long dramaId, boolean favor, IDJXCallback<Object> callback) {
        if (!known(dramaId, callback)) return;
        if (favor) state.favors.put(String.valueOf(dramaId), System.currentTimeMillis());
        else state.favors.remove(String.valueOf(dramaId));
        save();
        ok(callback, drama(dramaId).favoriteCount);
    }

    @Override
    public void likeEpisode(long dramaId, int index, boolean like, IDJXCallback<Object> callback) {
        if (!known(dramaId, callback)) return;
        if (index < 1 || index > catalogue.get(dramaId).drama.total) {
            fail(callback, 4, "episode " + index + " not found");
            return;
        }
        if (like) state.likes.put(dramaId + ":" + index, System.currentTimeMillis());
        else state.likes.remove(dramaId + ":" + index);
        save();
        ok(callback, likeCount(dramaId, index));
    }

    @Override
    public void getFavorList(int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        if (!ready(callback)) return;
        List<DJXDrama> list = new ArrayList<>();
        for (DJXDrama d : all()) if (d.isFavor) list.add(d);
        list.sort((a, b) -> Long.compare(state.favors.get(String.valueOf(b.id)), state.favors.get(String.valueOf(a.id))));
        ok(callback, page(list, page, count));
    }

    @Override
    public void getDramaHistory(int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        if (ready(callback)) ok(callback, page(history(), page, count));
    }

    /** Watched dramas, last watched first, each at its last watched episode. */
    public List<DJXDrama> history() {
        List<DJXDrama> list = new ArrayList<>();
        for (DJXDrama d : all()) if (state.history.containsKey(String.valueOf(d.id))) list.add(d);
        list.sort((a, b) -> Long.compare(state.history.get(String.valueOf(b.id))[1], state.history.get(String.valueOf(a.id))[1]));
        return list;
    }
}
