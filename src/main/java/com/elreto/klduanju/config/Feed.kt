/*
 * Holds string ad code ids for in-app feed, outer feed and other placements, filled by Gson from a
 * JSON object whose snake_case keys are bound through annotations.
 */
package com.elreto.klduanju.config

import com.google.gson.annotations.SerializedName

data class Feed(
    @SerializedName("news_list_ad_code_id")
    val newsListAdCodeId: String,
    @SerializedName("news_first_ad_code_id")
    val newsFirstAdCodeId: String,
    @SerializedName("news_second_ad_code_id")
    val newsSecondAdCodeId: String,
    @SerializedName("video_first_ad_code_id")
    val videoFirstAdCodeId: String,
    @SerializedName("video_second_ad_code_id")
    val videoSecondAdCodeId: String,
    @SerializedName("related_ad_code_id")
    val relatedAdCodeId: String,
    @SerializedName("news_draw_ad_code_id")
    val newsDrawAdCodeId: String,
    @SerializedName("news_draw_native_ad_code_id")
    val newsDrawNativeAdCodeId: String,

    // 外部 feed
    @SerializedName("news_outer_list_ad_code_id")
    val newsOuterListAdCodeId: String,
    @SerializedName("news_outer_first_ad_code_id")
    val newsOuterFirstAdCodeId: String,
    @SerializedName("news_outer_second_ad_code_id")
    val newsOuterSecondAdCodeId: String,
    @SerializedName("outer_video_second_ad_code_id")
    val outerVideoSecondAdCodeId: String,
    @SerializedName("outer_related_ad_code_id")
    val outerRelatedAdCodeId: String,
    @SerializedName("news_outer_draw_ad_code_id")
    val newsOuterDrawAdCodeId: String,
    @SerializedName("news_outer_draw_native_ad_code_id")
    val newsOuterDrawNativeAdCodeId: String,

    // 其他
    @SerializedName("news_interstitial_code_id")
    val newsInterstitialCodeId: String,
    @SerializedName("related_ad_code_id2")
    val relatedAdCodeId2: String,
)
