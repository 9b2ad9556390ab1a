/*
 * Gson model of the common section of the SDK settings JSON, mapping each snake_case key to an ad
 * code ID string.
 */
package com.elreto.klduanju.config

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields reflectively, so a missing key leaves null despite the non-null types.
 */
data class Common(
    @SerializedName("dialog_banner_code_id") val dialogBannerAdCodeId: String,
    @SerializedName("dialog_feed_ad_code_id") val dialogFeedAdCodeId: String,
    @SerializedName("full_screen_video_vertical_code_id") val fullScreenVideoVerticalCodeId: String,
    @SerializedName("full_screen_video_horizontal_code_id") val fullScreenVideoHorizontalCodeId: String,
    @SerializedName("half_screen_video_vertical_code_id") val halfScreenVideoVerticalCodeId: String,
    @SerializedName("half_screen_video_horizontal_code_id") val halfScreenVideoHorizontalCodeId: String
)
