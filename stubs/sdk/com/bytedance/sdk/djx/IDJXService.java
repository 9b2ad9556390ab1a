// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the drama service (catalogue, favourites, likes, history, login).
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXEpisodeStatus;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXLock;
import com.bytedance.sdk.djx.model.DJXOthers;
import com.bytedance.sdk.djx.model.DJXUser;

import java.util.List;

/** Pages are 1-based; a count of 0 or less means all. Answers come on the main thread. */
public interface IDJXService {
    interface IDJXCallback<T> {
        void onSuccess(T data, DJXOthers others);

        void onError(DJXError error);
    }

    boolean isLogin();

    void login(String signedParams, IDJXCallback<DJXUser> callback);

    void logout(IDJXCallback<DJXUser> callback);

    void requestDramaCategoryList(IDJXCallback<List<String>> callback);

    void requestAllDramaByRecommend(int page, int count, IDJXCallback<List<DJXDrama>> callback);

    /** Newest first; orderByHot sorts by favourite count instead. */
    void requestAllDrama(int page, int count, boolean orderByHot, IDJXCallback<List<DJXDrama>> callback);

    /** order 1: newest first, otherwise by favourite count. */
    void requestDramaByCategory(String category, int page, int count, int order, IDJXCallback<List<DJXDrama>> callback);

    void searchDrama(String query, boolean fuzzy, int page, int count, IDJXCallback<List<DJXDrama>> callback);

    void requestDrama(List<Long> ids, IDJXCallback<List<DJXDrama>> callback);

    void getEpisodesStatus(long dramaId, int freeSet, IDJXCallback<List<DJXEpisodeStatus>> callback);

    void verifyDramaParams(int total, int freeSet, int lockSet, IDJXCallback<DJXLock> callback);

    /** data: the drama's new favourite count (Integer). */
    void favorDrama(long dramaId, boolean favor, IDJXCallback<Object> callback);

    /** data: the episode's new like count (Integer). */
    void likeEpisode(long dramaId, int index, boolean like, IDJXCallback<Object> callback);

    void getFavorList(int page, int count, IDJXCallback<List<DJXDrama>> callback);

    void getDramaHistory(int page, int count, IDJXCallback<List<DJXDrama>> callback);
}
