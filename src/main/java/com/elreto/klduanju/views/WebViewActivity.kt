/*
 * Builds a title bar and a WebView in code and loads the URL from the target_url extra. The bar's
 * back arrow and the system back key both go through onBackPressed. That method steps back in the
 * WebView history and closes the activity only when there is no history left. The WebView is a
 * field because onBackPressed and onDestroy use it after onCreate.
 */
package com.elreto.klduanju.views

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * In-app page with a title bar. Extras: target_url, javascript_enabled_status, target_title.
 * Links open in the same WebView, and back steps through its history before closing.
 */
class WebViewActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    /**
     * The lint warning is silenced because JavaScript can be switched on from an extra.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        val density = resources.displayMetrics.density
        val barHeight = (48 * density).toInt()
        val back = TextView(this).apply {
            text = "‹"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            // Goes through the override below, so the arrow also walks back through the page
            // history first.
            setOnClickListener { onBackPressed() }
        }
        val title = TextView(this).apply {
            // With no title extra, the bar shows empty text.
            text = intent.getCharSequenceExtra("target_title") ?: ""
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.WHITE)
            // The arrow is a barHeight square, 48 dp, and the title takes the remaining width
            // through weight 1.
            addView(back, LinearLayout.LayoutParams(barHeight, barHeight))
            addView(title, LinearLayout.LayoutParams(0, barHeight, 1f))
        }
        webView = WebView(this).apply {
            // JavaScript stays off unless the caller passes true.
            settings.javaScriptEnabled = intent.getBooleanExtra("javascript_enabled_status", false)
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps followed links inside this WebView instead of handing
            // them to another app.
            webViewClient = WebViewClient()
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight))
            // Height 0 with weight 1 gives the WebView all the height under the bar.
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        // With no target_url the page stays blank.
        intent.getStringExtra("target_url")?.let { webView.loadUrl(it) }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy to release the WebView's resources together with the
        // activity.
        webView.destroy()
        super.onDestroy()
    }
}
