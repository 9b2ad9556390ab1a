/*
 * Contract for a fragment to report whether its embedded web view can go back.
 */
package com.elreto.klduanju

interface WebViewContainerFragment {
    fun canWebViewGoBack(): Boolean
}
