// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): a story of the stand-in catalogue.
package com.bytedance.sdk.nov.api.model;

public class NovStory {
    private int id;
    private String title;
    private String author;
    private String desc;
    private String coverUrl;
    private String categoryName;
    private int total;
    private boolean isFavorite;

    public NovStory(int id, String title, String author, String desc, String coverUrl,
                    String categoryName, int total, boolean isFavorite) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.desc = desc;
        this.coverUrl = coverUrl;
        this.categoryName = categoryName;
        this.total = total;
        this.isFavorite = isFavorite;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public String getDesc() { return desc; }
    public String getCoverUrl() { return coverUrl; }
    public String getCategoryName() { return categoryName; }
    public int getTotal() { return total; }
    public boolean isFavorite() { return isFavorite; }

    @Override
    public String toString() {
        return "NovStory{id=" + id + ", title=" + title + ", total=" + total + ", isFavorite=" + isFavorite + "}";
    }
}
