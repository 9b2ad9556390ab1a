/*
 * Carries novel settings that Gson decodes from snake_case keys: an integer status plus six ad
 * code id strings, one for each placement such as pre, mid, end, banner and interstitial.
 */
package com.elreto.klduanju.config

import com.google.gson.annotations.SerializedName

data class Novel(
    @SerializedName("status")
    val status: Int,
    @SerializedName("pre_ad_code_id")
    val preAdCodeId: String,
    @SerializedName("mid_ad_code_id")
    val midAdCodeId: String,
    @SerializedName("exciting_ad_code_id")
    val excitingAdCodeId: String,
    @SerializedName("interstitial_code_id")
    val interstitialCodeId: String,
    @SerializedName("banner_ad_code_id")
    val bannerAdCodeId: String,
    @SerializedName("end_ad_code_id")
    val endAdCodeId: String
)
