/*
 * Holds a license record that Gson decodes from JSON, binding each property to its capitalized key
 * through @SerializedName; the times, signature and URLs stay raw strings and are neither parsed
 * nor checked here.
 */
package com.elreto.klduanju.config

import com.google.gson.annotations.SerializedName

data class LicenseConfig(
    @SerializedName("PackageName")
    val packageName: String,
    @SerializedName("BundleId")
    val bundleId: String,
    @SerializedName("StartTime")
    val startTime: String,
    @SerializedName("ExpireTime")
    val expireTime: String,
    @SerializedName("CreatedTime")
    val createdTime: String,
    @SerializedName("Signature")
    val signature: String,
    @SerializedName("Content")
    val content: String,
    @SerializedName("MainURL")
    val mainUrl: String,
    @SerializedName("BackupURL")
    val backupUrl: String,
    @SerializedName("Id")
    val id: String
)
