// Stand-in for the app's own Discuz server: forum categories, thread lists, search, favourites and my threads/replies from data.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Answers the forum list requests from the data the Store holds. Threads are shared references
 * into that data, while favourites are deep-copied when the Forum is built. display, search and
 * space each filter the threads through select, which sorts them by dateline. page then cuts out
 * one page, and item shapes each thread into a result row. Every reply is built on
 * Store.error(code, message): code 1 with a result array, code 0 for an empty page where
 * emptyIsZero is set, and a negative code for a bad request.
 */
class Forum {

    private final Store store;
    private final JsonObject forum;
    private final List<JsonObject> threads = new ArrayList<>();
    private final List<JsonObject> favorites = new ArrayList<>();

    Forum(Store store) {
        this.store = store;
        forum = store.data.getAsJsonObject("forum");
        // These are the JsonObjects inside store.data itself, not copies, so a change to one would
        // show in store.data; the favourites below are deep copies.
        store.data.getAsJsonArray("threads").forEach(t -> threads.add(t.getAsJsonObject()));
        store.data.getAsJsonArray("favorites").forEach(f -> favorites.add(f.getAsJsonObject().deepCopy()));
    }

    /** forum.php?mod=forumdisplay: detail=sortoption (the option key's categories) or detail=threadlist (one category or "all"). */
    JsonObject display(StubServer.Call c) {
        if (!"forumdisplay".equals(c.get("mod"))) return Store.error(-1, "unknown request");
        // A missing or non-numeric fid reads as 0, so it only matches a forum whose fid is 0.
        if (c.getInt("fid", 0) != forum.get("fid").getAsInt()) return Store.error(-2, "版块不存在");
        String optionKey = c.get("optionkey");
        JsonObject categories = forum.getAsJsonObject("categories");
        // The option key is checked before detail, so even detail=sortoption needs the right key.
        // c.get gives "" for a missing key, so equals never meets null here.
        if (!optionKey.equals(forum.get("option_key").getAsString())) return Store.error(-3, "分类选项不存在");
        if ("sortoption".equals(c.get("detail"))) {
            JsonObject o = Store.error(1, "ok");
            o.add("keyresult", categories.deepCopy());
            return o;
        }
        if (!"threadlist".equals(c.get("detail"))) return Store.error(-1, "unknown detail: " + c.get("detail"));
        // The category comes from the parameter named by the option key itself, not from a fixed
        // parameter name.
        String category = c.get(optionKey);
        if (!category.equals("all") && !categories.has(category)) return Store.error(-3, "分类不存在");
        // The list is always newest first, and list(..., false) answers an empty page with code 1
        // and [] rather than code 0.
        List<JsonObject> list = select(t -> category.equals("all") || t.get("category").getAsString().equals(category), true);
        return list(c, list, false);
    }

    /** search.php?mod=forum: srchtxt in title or description, srchfid "all" or a fid, ordered by dateline. */
    JsonObject search(StubServer.Call c) {
        // text() lowercases with the same Locale.ROOT, so matching ignores case. The keyword may
        // sit anywhere in the title or description.
        String keyword = c.get("srchtxt").trim().toLowerCase(Locale.ROOT);
        if (keyword.isEmpty()) return Store.error(-1, "请输入搜索关键字");
        String fid = c.get("srchfid");
        // The fid is compared as a string, so "07" does not match a thread with fid 7; an empty
        // srchfid or "all" matches every forum. Results are newest first unless ascdesc=asc.
        List<JsonObject> list = select(t -> (fid.isEmpty() || fid.equals("all") || t.get("fid").getAsString().equals(fid))
                && (text(t, "title").contains(keyword) || text(t, "description").contains(keyword)), !"asc".equals(c.get("ascdesc")));
        return list(c, list, true);
    }

    /** home.php?mod=space: do=favorite (my favourite threads) or do=thread with type=thread|reply; the session's user, else the uid sent. */
    JsonObject space(StubServer.Call c) {
        int uid = store.sessionUid(c);
        // A session uid of 0 means no login, so the uid parameter is tried; an unknown or missing
        // uid is then refused by the user check.
        if (uid == 0) uid = c.getInt("uid", 0);
        if (store.user(uid) == null) return Store.error(-1, "请先登录");
        // The lambda below needs an effectively final copy of uid.
        final int me = uid;
        if ("favorite".equals(c.get("do"))) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject f : favorites) if (f.get("uid").getAsInt() == me) mine.add(f);
            mine.sort(Comparator.comparing((JsonObject f) -> f.get("dateline").getAsString()).reversed());
            JsonArray result = new JsonArray();
            for (JsonObject f : page(c, mine)) {
                // thread() throws for a favourite whose tid is not among the threads, and handle
                // turns that into a 500 reply.
                JsonObject item = item(c, thread(f.get("tid").getAsInt()));
                // These replace the favid 0, author uid and thread dateline that item() set, so
                // the row carries the favourite's own values.
                item.addProperty("favid", f.get("favid").getAsInt());
                item.addProperty("uid", me);
                item.addProperty("dateline", f.get("dateline").getAsString());
                result.add(item);
            }
            return result(result, true);
        }
        if (!"thread".equals(c.get("do"))) return Store.error(-1, "unknown request");
        boolean replies = "reply".equals(c.get("type"));
        // type=reply picks threads whose repliers array holds the user; any other type, or none,
        // picks threads the user wrote.
        List<JsonObject> list = select(t -> replies ? contains(t.getAsJsonArray("repliers"), me) : t.get("authorid").getAsInt() == me, true);
        return list(c, list, true);
    }

    private List<JsonObject> select(Predicate<JsonObject> filter, boolean newestFirst) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : threads) if (filter.test(t)) list.add(t);
        // Datelines compare as strings, so they only order as times when they have the same width.
        // List.sort is stable, so threads with equal datelines keep their data.json order.
        Comparator<JsonObject> byDate = Comparator.comparing(t -> t.get("dateline").getAsString());
        list.sort(newestFirst ? byDate.reversed() : byDate);
        return list;
    }

    /** code 1 with the page's items; an empty page is code 0 where the caller reads 0 as "none", else code 1 with []. */
    private JsonObject list(StubServer.Call c, List<JsonObject> list, boolean emptyIsZero) {
        JsonArray result = new JsonArray();
        for (JsonObject t : page(c, list)) result.add(item(c, t));
        return result(result, emptyIsZero);
    }

    private static JsonObject result(JsonArray result, boolean emptyIsZero) {
        // Code 0 needs both an empty page and emptyIsZero; the (empty) result array is attached
        // either way.
        JsonObject o = result.size() == 0 && emptyIsZero ? Store.error(0, "没有更多内容") : Store.error(1, "ok");
        o.add("result", result);
        return o;
    }

    private <T> List<T> page(StubServer.Call c, List<T> list) {
        int size = store.data.get("page_size").getAsInt();
        // A page below 1 or not a number counts as page 1. For example, with page_size 10 and
        // page=3, from is 20 and the slice is items 20 to 29, cut short at the list's end. A from
        // at or past the end gives an empty page.
        int from = (Math.max(c.getInt("page", 1), 1) - 1) * size;
        // subList is a view of the sorted list, which callers only iterate.
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(from + size, list.size()));
    }

    private JsonObject item(StubServer.Call c, JsonObject t) {
        int tid = t.get("tid").getAsInt();
        int authorId = t.get("authorid").getAsInt();
        int favTimes = 0;
        // favtimes counts every user's favourites of this thread, not only the caller's.
        for (JsonObject f : favorites) if (f.get("tid").getAsInt() == tid) favTimes++;
        JsonObject o = new JsonObject();
        o.addProperty("itemid", tid);
        o.addProperty("id", tid);
        o.addProperty("idtype", "tid");
        o.addProperty("title", t.get("title").getAsString());
        o.addProperty("description", t.get("description").getAsString());
        o.addProperty("dateline", t.get("dateline").getAsString());
        o.addProperty("icon", "");
        o.addProperty("url", "forum.php?mod=viewthread&tid=" + tid);
        o.addProperty("picPath", t.get("cover").getAsString());
        o.addProperty("picremote", 0);
        // picPath is the raw cover path, while coverimage prefixes it with the base URL taken from
        // the request's Host header.
        o.addProperty("coverimage", c.base() + t.get("cover").getAsString());
        o.addProperty("views", t.get("views").getAsInt());
        o.addProperty("sharetimes", t.get("sharetimes").getAsInt());
        o.addProperty("favtimes", favTimes);
        // A category missing from the forum's categories, or an author unknown to the store on the
        // line after next, fails with a RuntimeException, which handle reports as a 500 reply.
        o.addProperty("categoryname", forum.getAsJsonObject("categories").get(t.get("category").getAsString()).getAsString());
        o.addProperty("authorid", authorId);
        o.addProperty("author", store.user(authorId).get("username").getAsString());
        o.addProperty("favid", 0);
        o.addProperty("uid", authorId);
        o.addProperty("spaceuid", 0);
        return o;
    }

    private JsonObject thread(int tid) {
        for (JsonObject t : threads) if (t.get("tid").getAsInt() == tid) return t;
        throw new IllegalStateException("no thread " + tid);
    }

    private static String text(JsonObject t, String key) {
        return t.get(key).getAsString().toLowerCase(Locale.ROOT);
    }

    private static boolean contains(JsonArray array, int uid) {
        for (JsonElement e : array) if (e.getAsInt() == uid) return true;
        return false;
    }
}
