// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): a story category.
package com.bytedance.sdk.nov.api.model;

public class NovCategory {
    private int id;
    private String name;
    private int storyCount;

    public NovCategory(int id, String name, int storyCount) {
        this.id = id;
        this.name = name;
        this.storyCount = storyCount;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public int getStoryCount() { return storyCount; }
}
