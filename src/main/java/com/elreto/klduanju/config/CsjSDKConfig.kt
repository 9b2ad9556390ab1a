/*
 * Top-level Gson model of the SDK settings JSON, with one nested section per feature plus a
 * license list.
 */
package com.elreto.klduanju.config

import com.google.gson.annotations.SerializedName

data class CsjSDKConfig(
    @SerializedName("init") val init: Init,
    @SerializedName("feed") val feed: Feed,
    @SerializedName("small_video") val smallVideo: SmallVideo,
    @SerializedName("novel") val novel: Novel,
    @SerializedName("short_story") val shortStory: ShortStory,
    @SerializedName("common") val common: Common,
    @SerializedName("live") val live: Any? = null,
    @SerializedName("license_config") val licenseConfig: List<LicenseConfig>
)
