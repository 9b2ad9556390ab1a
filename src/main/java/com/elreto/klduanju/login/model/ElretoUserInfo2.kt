/*
 * Immutable holder for one user's account fields, with equals, hashCode, copy and toString
 * generated from every constructor property.
 */
package com.elreto.klduanju.login.model

/**
 * All eighteen properties are non-nullable with no defaults, so every value must be supplied when
 * the object is built.
 */
data class ElretoUserInfo2(
    val isnewuser: Boolean,
    val uid: Int,
    val username: String,
    val avatar_url: String,
    val secmobilestatus: Int,
    val email: String,
    val avatarstatus: Int,
    val regdate: String,
    val credits: Int,
    val excredit_coin_count: Int,
    val excredit_cash_count: Int,
    val groupid: String,
    val groupexpiry: String,
    val extgroupids: String,
    val openid: String,
    val unionid: String,
    val disablesec: Int,
    val wechat_avatar: String
)
