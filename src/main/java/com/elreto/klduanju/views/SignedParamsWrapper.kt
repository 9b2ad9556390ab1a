/*
 * Data class carrying one string of signed parameters.
 */
package com.elreto.klduanju.views

data class SignedParamsWrapper(
    val signedParams: String
)
