package com.elreto.klduanju

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.google.android.material.tabs.TabLayout
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.elreto.klduanju.utils.Constants
import com.elreto.klduanju.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.PrivacyDialog
import org.robolectric.Robolectric
import android.webkit.WebView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.lang.reflect.Modifier
import java.time.Duration
import android.graphics.Bitmap
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import java.util.concurrent.CountDownLatch

/** Runs the app the way Android would: the replacement server up, App created, SplashActivity launched. */
object AppFlow {
    val server: String by lazy { StubServer.start(0).also { System.setProperty("klduanju.server", it) } }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A new process: the app's static state as a fresh start has it (Robolectric keeps statics between tests). */
    fun freshProcess() {
        SecurePreferences::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        CsjSDKConst.isStartSuccess = false
        // The event bus's listeners (screens of an earlier run).
        (com.elreto.klduanju.bus.Bus::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(com.elreto.klduanju.bus.Bus.getInstance()) as MutableList<*>).clear()
        // The task managers' singletons and their cached server task status.
        listOf("TreasureTaskManager", "WatchDuanjuManager", "ShortVideoTaskManager", "WatchVideoAdTaskManager", "SignInManager", "MealClaimManager").map { Class.forName("com.elreto.klduanju.task.$it") }
            .flatMap { it.declaredFields.filter { f -> Modifier.isStatic(f.modifiers) && f.name in setOf("instance", "taskStatus", "seriesTaskItemMap") } }
            .forEach { it.isAccessible = true; it.set(null, null) }
        // The content providers the manifest declares, which Android creates as the process starts (FileProvider's path cache empty).
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
    }

    /** The image hosts' part (no machine here reaches them): every http(s) image is a plain 600x900 picture. Call it before the app's start: Picasso keeps its first instance. */
    fun imageHost() {
        try {
            Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).addRequestHandler(object : RequestHandler() {
                override fun canHandleRequest(data: Request) = data.uri.scheme?.startsWith("http") == true
                override fun load(request: Request, networkPolicy: Int) =
                    Result(Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFFEECC.toInt()) }, Picasso.LoadedFrom.NETWORK)
            }).build())
        } catch (e: IllegalStateException) {
            // set by an earlier test in this JVM
        }
    }

    /** Launches SplashActivity from the launcher intent, or from a deep-link [uri]. */
    fun launch(uri: String? = null, fresh: Boolean = true): Activity {
        server
        if (fresh) freshProcess()
        val intent = if (uri == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        idle()
        return splash
    }

    /** Presses the privacy dialog's agree (or disagree) button, if it shows. */
    fun answerPrivacy(agree: Boolean) {
        val dialog = ShadowDialog.getLatestDialog() as? PrivacyDialog ?: return
        if (!dialog.isShowing) return
        dialog.findViewById<View>(if (agree) R.id.dialogEnsure else R.id.dialogCancel).performClick()
        idle()
    }

    /** Starts the activity that [from] started last, as Android would, and returns it (or null). */
    fun follow(from: Activity): Activity? {
        val next = shadowOf(from).nextStartedActivity ?: return null
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, next).setup().get()
        idle()
        return activity
    }

    /** From the start to MainActivity: consent, SDK start, open-screen ad skipped. */
    fun toMain(): MainActivity {
        var activity: Activity = launch()
        answerPrivacy(true)
        idle(1000)
        while (activity !is MainActivity) {
            activity = follow(activity) ?: run { idle(6000); follow(activity) } ?: error("stuck on $activity")
        }
        idle(500)
        return activity
    }

    /** Idles the main looper in short steps, letting other threads (OkHttp, AsyncTask) run, until [done] or [ms] pass. */
    fun idleUntil(ms: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
            idle(20)
        }
        return true
    }

    /** The latest showing dialog with a text containing [text], waited for up to [ms] (server answers come later). */
    fun dialog(text: String, ms: Long = 5000): android.app.Dialog? {
        var found: android.app.Dialog? = null
        idleUntil(ms) {
            found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && texts(it.window!!.decorView).any { t -> text in t } }
            found != null
        }
        return found
    }

    /** WeChat's answer to a request: [resp] in the intent WeChat sends to wxapi.WXEntryActivity (extras and checksum as the opensdk reads them). */
    fun weChatAnswers(resp: BaseResp): Activity {
        val content = "weixin://sendresp?appid=" + Constants.WeChatInfo.APP_ID
        val sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT
        val intent = Intent().setClassName(RuntimeEnvironment.getApplication(), WXEntryActivity::class.java.name)
            .putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdk)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, "com.tencent.mm"))
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /** The shown views of type [cls] below [root]. */
    fun <T : View> views(root: View, cls: Class<T>): List<T> =
        (if (cls.isInstance(root) && root.isShown) listOf(cls.cast(root)) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), cls) } } ?: emptyList())

    /** From [main]'s 剧场 tab: taps the grid card at [position] and returns the drama player it opens. */
    fun toPlayer(main: MainActivity, position: Int = 0): DramaCustomDetailActivity {
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(1)!!.select()
        idle(1000)
        views(main.window.decorView, RecyclerView::class.java)
            .first { it.id == R.id.drama_item_list_recyclerview }.getChildAt(position).performClick()
        idle()
        return follow(main) as DramaCustomDetailActivity
    }

    /** From [main]'s 我的 tab: taps the coin count and returns the task centre it opens. */
    fun toTaskCenter(main: MainActivity): TaskCenterActivity {
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(4)!!.select()
        idle(500)
        main.findViewById<View>(R.id.elreto_coin_count).performClick()
        return follow(main) as TaskCenterActivity
    }

    /** The task page's script calling the `Android` bridge: [call] runs on WebView's "JavaBridge" thread (it has a Looper); when it ends, the main looper idles. */
    fun page(call: () -> Unit) {
        var error: Throwable? = null
        val ended = CountDownLatch(1)
        val bridge = HandlerThread("JavaBridge").apply { start() }
        Handler(bridge.looper).post { try { call() } catch (t: Throwable) { error = t } finally { ended.countDown() } }
        ended.await()
        bridge.quitSafely()
        error?.let { throw it }
        idle()
    }

    /** The TaskEvent JSON the app last handed the page (`javascript:handleTaskEventFromAndroid("…")`), or null. */
    fun lastTaskEvent(web: WebView): JsonObject? = shadowOf(web).lastEvaluatedJavascript
        ?.takeIf { it.startsWith("javascript:handleTaskEventFromAndroid(") }
        ?.let { JsonParser.parseString(JsonParser.parseString(it.substringAfter("(").dropLast(1)).asString).asJsonObject }

    /** The texts of the visible TextViews below [view]. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** A WebView whose pages load: the client callbacks run and the progress reads 100 (Robolectric's stays 0). Use with @Config(shadows = [LoadedWebView::class]). */
@Implements(WebView::class)
class LoadedWebView : ShadowWebView() {
    init { performSuccessfulPageLoadClientCallbacks() }

    @Implementation
    fun getProgress(): Int = 100
}
