/*
 * Carries short-story ad settings that Gson decodes from snake_case keys: the rewarded code id in
 * three separate fields, with csj and gromore kept apart, plus feed and banner ids and an integer
 * feed page interval.
 */
package com.elreto.klduanju.config

import com.google.gson.annotations.SerializedName

data class ShortStory(
    @SerializedName("story_rewarded_ad_code_id")
    val storyRewardedAdCodeId: String,
    @SerializedName("story_rewarded_ad_csj_code_id")
    val storyRewardedAdCsjCodeId: String,
    @SerializedName("story_rewarded_ad_gromore_code_id")
    val storyRewardedAdGromoreCodeId: String,
    @SerializedName("story_feed_ad_code_id")
    val storyFeedAdCodeId: String,
    @SerializedName("story_banner_ad_code_id")
    val storyBannerAdCodeId: String,
    @SerializedName("story_feed_page_interval")
    val storyFeedPageInterval: Int
)
