/*
 * Robolectric tests of the app's web screens: WebViewActivity, and a BusinessRecommendFragment
 * that page() hosts in a bare AppCompatActivity. Each test uses the web view's shadow,
 * LoadedWebView from the Config annotation, to read the URL loaded last and the download listener.
 * The download test runs three cases on one page, so the cookie, the permission grant and the last
 * played video carry over from one case to the next.
 */
package com.elreto.klduanju

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.event.LoginEvent
import com.elreto.klduanju.bus.event.LogoutEvent
import com.elreto.klduanju.main.BusinessRecommendFragment
import com.elreto.klduanju.utils.WebViewUtil
import com.elreto.klduanju.views.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebView::class])
class WebPagesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A web page of the app (BusinessRecommendFragment) on [url], in a plain host activity. */
    private fun page(url: String): Pair<AppCompatActivity, BusinessRecommendFragment> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = BusinessRecommendFragment.newInstance(url) as BusinessRecommendFragment
        // commitNow attaches the fragment at once, so page.webView exists when page() returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        AppFlow.idle()
        return host to page
    }

    @Test
    fun webViewActivityShowsThePageAndTitleItIsGiven() {
        AppFlow.toMain()
        val intent = Intent(app, WebViewActivity::class.java).putExtra("target_url", "https://www.klduanju.com/privacy.html")
            .putExtra("javascript_enabled_status", true).putExtra("target_title", "隐私政策")
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val web = AppFlow.views(screen.window.decorView, android.webkit.WebView::class.java).single()
        // The URL and title come from the target_url and target_title extras, and
        // javascript_enabled_status turns JavaScript on.
        assertEquals("https://www.klduanju.com/privacy.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(AppFlow.views(screen.window.decorView, TextView::class.java).any { it.text == "隐私政策" })
        screen.onBackPressed()
        // Back finishes the screen here rather than going back inside the web view.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun downloadsGoToThePlayPageToDownloadManagerWithTheSessionCookiesOrToTheBrowser() {
        AppFlow.toMain()
        val (host, page) = page("https://www.klduanju.com/forum.php?mod=viewthread&tid=109")
        // The cookie is set for the file host before any download; the Cookie header and the
        // browser header later carry only name=value, without the Path attribute.
        CookieManager.getInstance().setCookie("https://www.forum-host.example", "elreto_auth=abc123; Path=/")
        val downloads = shadowOf(page.webView).downloadListener
        val video = "https://www.forum-host.example/data/v.mp4?t=1&s=2"
        downloads.onDownloadStart(video, "UA", "", "video/mp4", 10)
        // An mp4 link is opened in the play page instead of downloaded; URLEncoder turns the query
        // ?t=1&s=2 into %3Ft%3D1%26s%3D2, so it stays one videourl value.
        assertEquals("https://www.shortplay.example/play.php?videourl=" + URLEncoder.encode(video, "UTF-8"), shadowOf(page.webView).lastLoadedUrl)

        val file = "https://www.forum-host.example/data/attachment/guide.pdf"
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        downloads.onDownloadStart(file, "UA", "attachment; filename=guide.pdf", "application/pdf", 10)
        // With storage permission denied, the listener asks for it with request code 1001 and
        // enqueues nothing.
        assertEquals(1001, shadowOf(host).lastRequestedPermission.requestCode)
        val manager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(0, manager.requestCount)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        downloads.onDownloadStart(file, "UA", "attachment; filename=guide.pdf", "application/pdf", 10)
        assertEquals(1, manager.requestCount)
        // The enqueued id is not given to the test, so ids 0 to 9 are searched; first throws if
        // none of them holds a request.
        val id = (0L..9L).first { manager.getRequest(it) != null }
        val headers = shadowOf(manager.getRequest(id)).requestHeaders.associate { it.first to it.second }
        assertEquals("elreto_auth=abc123", headers["Cookie"])
        // The Referer is the page's last loaded URL, which is still the play page from the mp4
        // case above.
        assertEquals("https://www.shortplay.example/play.php?videourl=" + URLEncoder.encode(video, "UTF-8"), headers["Referer"])
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        AppFlow.idle()
        // The completion broadcast carrying the request's id makes the page show its download-done
        // toast.
        assertEquals("下载已经完成", ShadowToast.getTextOfLatestToast())

        // An HTML link opens in a browser through ACTION_VIEW, with the session cookie passed in
        // the browser headers bundle.
        downloads.onDownloadStart("https://www.forum-host.example/share/open.php?id=3", "UA", "", "text/html", 10)
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("elreto_auth=abc123", browser.getBundleExtra("com.android.browser.headers")!!.getString("Cookie"))
    }

    @Test
    fun pageReloadsOnLoginAndWithTheLogoutMarkOnLogout() {
        AppFlow.toMain()
        val url = "https://www.klduanju.com/forum.php?mod=viewthread&tid=109"
        val (_, page) = page(url)
        Bus.getInstance().sendEvent(LogoutEvent(true, true))
        AppFlow.idle()
        // The URL already has a query, so the logout mark is added with & rather than ?.
        assertEquals("$url&event=logout", shadowOf(page.webView).lastLoadedUrl)
        page.webView.loadUrl("https://www.klduanju.com/")
        Bus.getInstance().sendEvent(LoginEvent(true, true))
        AppFlow.idle()
        // On login the current URL is reloaded unchanged.
        assertEquals("https://www.klduanju.com/", shadowOf(page.webView).lastLoadedUrl)
        WebViewUtil.safeLoadWithRefreshTime(page.webView, true, LogoutEvent(true, true))
        // The root URL has no query, so refreshtime starts one with ? and event=logout follows;
        // the regex accepts any digits for the time.
        assertTrue(Regex("""https://www\.klduanju\.com/\?refreshtime=\d+&event=logout""").matches(shadowOf(page.webView).lastLoadedUrl))
    }
}
