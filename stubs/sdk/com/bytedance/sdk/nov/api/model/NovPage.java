// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): one page of a chapter in the reader.
package com.bytedance.sdk.nov.api.model;

public class NovPage {
    private int storyId;
    private String chapterId;
    private String chapterTitle;
    private int pageIndex;
    private int pageCount;

    public NovPage(int storyId, String chapterId, String chapterTitle, int pageIndex, int pageCount) {
        this.storyId = storyId;
        this.chapterId = chapterId;
        this.chapterTitle = chapterTitle;
        this.pageIndex = pageIndex;
        this.pageCount = pageCount;
    }

    public int getStoryId() { return storyId; }
    public String getChapterId() { return chapterId; }
    public String getChapterTitle() { return chapterTitle; }
    public int getPageIndex() { return pageIndex; }
    public int getPageCount() { return pageCount; }

    @Override
    public String toString() {
        return "NovPage{storyId=" + storyId + ", chapterId=" + chapterId + ", pageIndex=" + pageIndex + "/" + pageCount + "}";
    }
}
