package com.elreto.klduanju.config

import com.google.gson.annotations.SerializedName

/**
 * SmallVideo
 * 微短剧类
 */
data class SmallVideo(
    /**
     * Draw广告位ID
     */
    @SerializedName("draw_ad_code_id") val drawAdCodeId: String,
    /**
     * Draw原生广告位ID
     */
    @SerializedName("draw_native_ad_code_id") val drawNativeAdCodeId: String,
    /**
     * 网格广告位ID
     */
    @SerializedName("grid_ad_code_id") val gridAdCodeId: String,
    /**
     * 网格Draw广告位ID
     */
    @SerializedName("grid_draw_ad_code_id") val gridDrawAdCodeId: String,
    /**
     * 网格Draw原生广告位ID
     */
    @SerializedName("grid_draw_native_ad_code_id") val gridDrawNativeAdCodeId: String,
    /**
     * 视频卡片广告位ID
     */
    @SerializedName("video_card_ad_code_id") val videoCardAdCodeId: String,
    /**
     * 视频卡片Draw广告位ID
     */
    @SerializedName("video_card_draw_ad_code_id") val videoCardDrawAdCodeId: String,
    /**
     * 视频卡片Draw原生广告位ID
     */
    @SerializedName("video_card_draw_native_ad_code_id") val videoCardDrawNativeAdCodeId: String,
    /**
     * 插屏广告位ID
     */
    @SerializedName("interstitial_ad_code_id") val interstitialAdCodeId: String,
    /**
     * 插屏note广告位ID
     */
    @SerializedName("interstitial_note_ad_code_id") val interstitialNoteAdCodeId: String,
    /**
     * 瀑布流广告位ID
     */
    @SerializedName("staggered_grid_ad_code_id") val staggeredGridAdCodeId: String,
    /**
     * 瀑布流Draw广告位ID
     */
    @SerializedName("staggered_grid_draw_ad_code_id") val staggeredGridDrawAdCodeId: String,
    /**
     * 瀑布流Draw原生广告位ID
     */
    @SerializedName("staggered_grid_draw_native_ad_code_id") val staggeredGridDrawNativeAdCodeId: String,
    /**
     * Draw插屏广告位ID
     */
    @SerializedName("draw_interstitial_ad_code_id") val drawInterstitialAdCodeId: String,
    /**
     * Draw全屏插屏广告位ID
     */
    @SerializedName("draw_fullscreen_interstitial_ad_code_id") val drawFullscreenInterstitialAdCodeId: String,
    /**
     * Draw banner广告位ID
     */
    @SerializedName("draw_banner_code_id") val drawBannerCodeId: String,
    /**
     * 短剧激励广告位ID
     */
    @SerializedName("drama_rewarded_ad_code_id") val dramaRewardedAdCodeId: String,
    @SerializedName("drama_rewarded_ad_code_id_02") val dramaRewardedAdCodeId02: String,
    /**
     * 短剧Draw广告位ID
     */
    @SerializedName("drama_draw_ad_code_id") val dramaDrawAdCodeId: String,
    /**
     * 第二个瀑布流广告位ID
     */
    @SerializedName("staggered_grid_ad_code_id_02") val staggeredGridAdCodeId02: String,
)
