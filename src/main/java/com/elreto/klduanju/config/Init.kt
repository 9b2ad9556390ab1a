/*
 * Carries startup identifiers and key strings, filled by Gson from snake_case JSON fields.
 */
package com.elreto.klduanju.config

import com.google.gson.annotations.SerializedName

data class Init(
    @SerializedName("site_id")
    val siteId: String,
    @SerializedName("app_id")
    val appId: String,
    @SerializedName("partner")
    val partner: String,
    @SerializedName("secure_key")
    val secureKey: String,
    @SerializedName("secure_key_d")
    val secureKeyD: String,
)
