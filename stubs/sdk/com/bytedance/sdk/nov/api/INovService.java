// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): the story service.
package com.bytedance.sdk.nov.api;

import com.bytedance.sdk.djx.model.DJXUser;
import com.bytedance.sdk.nov.api.model.NovCategory;
import com.bytedance.sdk.nov.api.model.NovStory;

import java.util.List;

public interface INovService {
    void requestCategoryList(INovCallback<List<NovCategory>> callback);

    void searchStory(String keyword, boolean isFuzzy, int page, int count, INovCallback<List<NovStory>> callback);

    void requestStoryByCategory(int categoryId, int order, int page, int count, INovCallback<List<NovStory>> callback);

    void requestStoryByIds(List<Integer> ids, int page, int count, INovCallback<List<NovStory>> callback);

    void requestStoryFeed(int page, int count, int type, INovCallback<List<NovStory>> callback);

    void getStoryHistory(int page, int count, INovCallback<List<NovStory>> callback);

    void getStoryFavorite(int page, int count, INovCallback<List<NovStory>> callback);

    void storyFavorite(int storyId, INovCallback<Boolean> callback);

    void storyFavoriteCancel(int storyId, INovCallback<Boolean> callback);

    void login(String signedParams, INovCallback<DJXUser> callback);

    void logout(INovCallback<DJXUser> callback);

    boolean isLogin();
}
