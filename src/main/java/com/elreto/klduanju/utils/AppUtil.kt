/*
 * Groups mostly stateless helpers used across the app: number and time formatting, URL and
 * parameter encoding, building drama objects for the DJX SDK, view-tree dumps for debugging,
 * navigation intents and the invitation clipboard flow. The image-sharing paths are the most
 * involved. Picasso loads a remote picture into a Target, and the callback draws a ZXing QR code
 * onto a copy of it with combineImageAndQRCode. The result is then saved to the app's external
 * files directory and, when shared, exposed through a FileProvider URI in a chooser intent. The
 * only mutable state is the three Target fields that keep those loads reachable until they finish.
 * Invite data travels from checkClipboardForInvitation into SecurePreferences and is read back by
 * obtainInviteInfo.
 */
package com.elreto.klduanju.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.children

import com.elreto.klduanju.App
import com.elreto.klduanju.R
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.login.model.InviteInfo
import com.elreto.klduanju.task.model.AdsTaskInfo
import com.elreto.klduanju.task.model.TaskEvent
import com.elreto.klduanju.task.model.TaskInfo
import com.elreto.klduanju.task.model.WatchDuanjuTaskInfo
import com.elreto.klduanju.views.CustomDialog
import com.elreto.klduanju.views.DjxLoginDialog
import com.elreto.klduanju.views.ShareAppDialog
import com.elreto.klduanju.views.SmartBallPulseFooter
import com.elreto.klduanju.views.WebViewActivity
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.core.business.view.controller.DJXDrawControllerLayout2
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXEpisodeStatus
import com.bytedance.sdk.djx.model.DramaDetail
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams.DJXDramaEnterFrom
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator
import com.scwang.smart.refresh.layout.listener.DefaultRefreshInitializer
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.jvm.internal.Ref

object AppUtil {

    /**
     * Turns an amount in hundredths into a decimal string in the default locale. Whole values keep
     * one decimal and all others get two: 200 → 2.0 → "2.0", 150 → 1.5 → "1.50", 7 → 0.07 →
     * "0.07". Because the separator follows Locale.getDefault(), some locales print a comma
     * instead of a dot.
     */
    fun formatCashCount(cashCount: Int): String {
        val value = cashCount.toDouble() / 100

        return if (value % 1.0 == 0.0) {
            "%.1f".format(Locale.getDefault(), value)
        } else {
            "%.2f".format(Locale.getDefault(), value)
        }
    }

    /**
     * Returns seconds since the epoch. A purely numeric string comes back unchanged, so its unit
     * is whatever the caller stored. Otherwise the method tries "yyyy-MM-dd HH:mm" and then
     * "yyyy-MM-dd" in the device time zone, dividing the milliseconds by 1000. Any other input
     * yields 0, so 0 stands both for "unparseable" and for the epoch itself.
     */
    fun convertToTimestamp(dateline: String): Long {
        return try {
            // 尝试解析为时间戳
            val timestamp = dateline.toLong()
            timestamp
        } catch (e: NumberFormatException) {
            try {
                // 如果解析为时间戳失败，尝试解析为日期字符串
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                val date = dateFormat.parse(dateline)
                (date?.time ?: 0) / 1000
            } catch (e: Exception) {
                try {
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                    val date = dateFormat.parse(dateline)
                    (date?.time ?: 0) / 1000
                } catch (e: Exception) {
                    0
                }
            }
        }
    }

    /**
     * Expects seconds, the unit produced by convertToTimestamp, and truncates within each bucket
     * using integer division. For example, 90 s gives "1分钟前", and 10 days (864000 s) falls under
     * the 30-day bucket, so 864000 / 604800 = 1 → "1周前". Months count as 30 days and years as 365.
     * A timestamp in the future gives a negative difference and lands in the first branch.
     */
    fun formatTimeSince(timestamp: Long): String {
        val now = System.currentTimeMillis() / 1000
        val difference = now - timestamp

        return when {
            difference < 60 -> "刚刚"
            difference < 3600 -> "${difference / 60}分钟前"
            difference < 24 * 3600 -> "${difference / 3600}小时前"
            difference < 7 * 24 * 3600 -> "${difference / (24 * 3600)}天前"
            difference < 30 * 24 * 3600 -> "${difference / (7 * 24 * 3600)}周前"
            difference < 365 * 24 * 3600 -> "${difference / (30 * 24 * 3600)}个月前"
            else -> "${difference / (365 * 24 * 3600)}年前"
        }
    }

    /**
     * Appends share=app and picks the separator from whether ? and & are present. "p" →
     * "p?share=app"; "p?a=1" → "p?a=1&share=app"; "p?a=1&b=2&" gets the parameter appended with no
     * extra separator. A URL that has & but no ? matches no branch and is returned unchanged. "p?"
     * without & goes through the second branch and becomes "p?&share=app".
     */
    fun addShareParam(url: String): String {
        return when {
            !url.contains("?") && !url.contains("&") -> "$url?share=app"
            url.contains("?") && !url.contains("&") -> "$url&share=app"
            url.contains("?") && url.contains("&") -> {
                if (url.endsWith("?") || url.endsWith("&")) {
                    "${url}share=app"
                } else {
                    "$url&share=app"
                }
            }

            else -> url
        }
    }

    /**
     * Keeps ASCII letters, digits and CJK ideographs in the range U+4E00 to U+9FA5 and deletes
     * everything else, including inner spaces, punctuation and accented letters. For example, " 短剧
     * No.1! " becomes "短剧No1". Input with nothing to keep returns an empty string.
     */
    fun removeNonDesiredChars(keyword: String): String {
        // 定义一个正则表达式来匹配数字、字母字符（包括中文字符）
        val regex = Regex("[^a-zA-Z0-9\u4e00-\u9fa5]+")

        // 去掉字符串两边的空字符
        val trimmedKeyword = keyword.trim()

        // 使用正则表达式匹配并移除非数字、字母字符
        return trimmedKeyword.replace(regex, "")
    }

    /**
     * Builds the comma-separated list of ad slots that playDrama passes to the drama player. A
     * slot is every index from 5 upward where (index + 5) % 10 == 0, so 5, 15, 25 and so on,
     * capped at 10 slots, the last possible one being 95. Size 30 gives "5,15,25"; a size of 5 or
     * less gives "".
     */
    fun getInsertPositions(size: Int): String {
        val spacing = 10
        val insertCount = 10
        var string = ""
        var insertCountTmp = 0
        for (position in 0 until size) {
            // 找到第一个大于等于5且(位置 + 5) % 10 == 0的位置
            if (position >= 5) {
                if ((position + 5) % spacing == 0) {
                    string += "$position,"
                    insertCountTmp++
                    if (insertCountTmp >= insertCount) {
                        //最多只10个视频插入广告
                        break
                    }
                }
            }
        }

        // The loop always leaves a comma after the last slot, and this removes it. The empty check
        // keeps last() from throwing NoSuchElementException when no slot was found.
        if (string != "") {
            if (string.last() == ',') {
                string = string.dropLast(1)
            }
        }
        return string
    }

    /**
     * Returns every third index, meaning those where i + 1 is a multiple of 3: size 7 → [2, 5].
     * Any size below 3 gives an empty list.
     */
    fun getInsertPositionList(size: Int): List<Int> {
        val spacing = 3
        var res = mutableListOf<Int>()
        for (i in 0 until size) {
            if (((i + 1) % spacing) == 0) {
                res.add(i)
            }
        }
        return res
    }

    /**
     * Shows a cancelable alert with a single close button. The context must be able to host a
     * window, such as an Activity; an application context cannot show an AlertDialog.
     */
    fun showDebugDialog(context: Context, tips: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(tips)
            .setCancelable(true)
            // 不需要取消按钮
            .setPositiveButton("关闭") { dialog, id ->
                dialog.dismiss()
            }

        val alert = builder.create()
        alert.show()
    }

    /**
     * Works like the overload above, but the close button is added only when requireConfirm is
     * true. Without the button, the dialog closes only through back or an outside tap, which
     * setCancelable(true) permits.
     */
    fun showDebugDialog(context: Context, tips: String, requireConfirm: Boolean) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(tips)
            .setCancelable(true)
        if (requireConfirm) {
            // 不需要取消按钮
            builder.setPositiveButton("关闭") { dialog, id ->
                dialog.dismiss()
            }
        }

        val alert = builder.create()
        alert.show()
    }

    /**
     * Follows baseContext through nested ContextWrapper layers until it reaches an Activity.
     * Application and Service are wrappers whose chain ends in a non-wrapper Context, so for those
     * the result is null.
     */
    fun findActivity(context: Context): Activity? {
        return when (context) {
            is Activity -> context
            is ContextWrapper -> {
                val baseContext = context.baseContext
                findActivity(baseContext)
            }

            else -> null
        }
    }

    /**
     * Treats the value as milliseconds, unlike convertToTimestamp and formatTimeSince, which work
     * in seconds; values from those need multiplying by 1000 first. Formatting uses the default
     * time zone and locale.
     */
    fun convertTimestampToReadableDate(timestamp: Long): String {
        val date = Date(timestamp)
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return formatter.format(date)
    }

    /**
     * Switches between edge-to-edge and normal display. In the full-screen branch the status bar
     * stays visible but transparent; LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw
     * beneath it, and fitsSystemWindows = false stops the decor view from padding for it. The
     * other branch restores the primary color, the padding and the default flags. setTheme here
     * affects only views inflated afterwards.
     */
    fun toggleFullScreen(activity: Activity, fullScreen: Boolean) {
        if (fullScreen) {
            //全屏显示partision
            activity.setTheme(R.style.DramaCustomTheme)
            // 设置为沉浸模式
            activity.setImmersive(true)
            activity.window.statusBarColor = Color.TRANSPARENT
            activity.window.decorView.fitsSystemWindows = false
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            activity.setTheme(R.style.AppTheme)
            activity.window.statusBarColor =
                ContextCompat.getColor(activity, (R.color.colorPrimary))
            // 设置回正常模式
            activity.setImmersive(false)
            activity.window.decorView.fitsSystemWindows = true
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * Same toggle, but on Android 11 (API 30) and later the status bar is actually hidden through
     * WindowInsetsController, and a swipe reveals it temporarily. Older versions fall back to the
     * flags used by toggleFullScreen, which leave the bar visible. When insetsController is null,
     * the bar is neither hidden nor shown.
     */
    fun toggleFullScreen2(activity: Activity, fullScreen: Boolean) {
        val window = activity.window
        if (fullScreen) {
            // 全屏显示 partition
            activity.setTheme(R.style.DramaCustomTheme)
            // 设置为沉浸模式
            activity.setImmersive(true)
            window.statusBarColor = Color.TRANSPARENT
            window.decorView.fitsSystemWindows = false
            // 设置全屏标志位
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 使用新的方法隐藏状态栏
                window.insetsController?.let {
                    it.hide(WindowInsets.Type.statusBars())
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                // 兼容低版本
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        )
            }
        } else {
            // 正常显示模式
            activity.setTheme(R.style.AppTheme)
            window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimary)
            // 设置回正常模式
            activity.setImmersive(false)
            window.decorView.fitsSystemWindows = true
            // 清除全屏标志位
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 使用新的方法显示状态栏
                window.insetsController?.let {
                    it.show(WindowInsets.Type.statusBars())
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
                }
            } else {
                // 兼容低版本
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    /**
     * The agree listener only shows tips as a long toast. The disagree listener sends the user to
     * the home screen with an ACTION_MAIN / CATEGORY_HOME intent and does not finish any activity,
     * so the app stays in the back stack. FLAG_ACTIVITY_NEW_TASK is required because context may
     * not be an Activity.
     */
    fun showExitDialog(context: Context, tips: String) {
        val customItem = CustomDialog.CustomItem()
        customItem.title = "是否退出应用"
        customItem.subTitle = "快乐短剧"
        customItem.clickableText = "<a href='https://www.video-app.example'><b>官网链接</b></a>"
        customItem.detailText = "海量精品短剧，免费看"
        customItem.cancelTitle = "退出"
        customItem.ensureTitle = "继续浏览"

        val customDialog = CustomDialog(context, customItem)
        customDialog.setAgreeListener {
            Toast.makeText(
                context,
                tips,
                Toast.LENGTH_LONG,
            ).show()
        }

        customDialog.setDisagreeListener {
            // 回到系统桌面
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            // 设置跳转的标记
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        customDialog.show()
    }

    /**
     * The three extra keys must match the ones WebViewActivity reads, and JavaScript is always
     * requested as enabled. No NEW_TASK flag is added, so the caller should pass an Activity
     * context.
     */
    fun goWebView(context: Context,targetUrl: String,titleText: String){
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("target_url", targetUrl)
        intent.putExtra("javascript_enabled_status", true)
        intent.putExtra("target_title", titleText)
        context.startActivity(intent)
    }

    /**
     * Wraps the id in a one-element list for the DJX service and hands the lambda, context and tag
     * to AppUtilRequestDramaCallback. Results arrive asynchronously, so this method returns
     * nothing.
     */
    fun requestDrama(context: Context,tag: String,id: Long,callback: (drama: DJXDrama) ->Unit) {
        val listener = AppUtilRequestDramaCallback(context,tag,callback)
        DJXSdk.service().requestDrama(listOf(id), listener)
    }

    /**
     * Values below 10000 print as they are; larger ones are shown in 万 (ten thousands) with one
     * rounded decimal. Math.round returns a Long, so "/ 10" is integer division that isolates the
     * whole part. For example, 12345 → 1.2345 → round(12.345) = 12, giving intPart 1 and
     * decimalPart 2 → "1.2万". 99999 → round(99.999) = 100 → "10.0万".
     */
    fun formatNumber(number: Long): String {
        return if (number >= 10000) {
            val divided = number / 10000.0
            val intPart = (Math.round(divided * 10) / 10).toInt()
            val decimalPart = (Math.round(divided * 10) - (intPart * 10)).toInt()
            "$intPart.${decimalPart}万"
        } else {
            number.toString()
        }
    }

    /**
     * Int overload with the same arithmetic. Dividing by 10000.0 promotes the value to Double, so
     * large counts cannot overflow Int along the way.
     */
    fun formatNumber(number: Int): String {
        return if (number >= 10000) {
            val divided = number / 10000.0
            val intPart = (Math.round(divided * 10) / 10).toInt()
            val decimalPart = (Math.round(divided * 10) - (intPart * 10)).toInt()
            "$intPart.${decimalPart}万"
        } else {
            number.toString()
        }
    }

    /**
     * Copies each field onto an existing instance. episodeStatusList goes into a new list,
     * although the elements are still shared. Every other reference, such as recMap and
     * coverImages2, is shared with originDrama.
     */
    fun copyDramaProperties(destDrama: DJXDrama, originDrama: DJXDrama) {
        destDrama.id = originDrama.id
        destDrama.title = originDrama.title
        destDrama.coverImage = originDrama.coverImage
        destDrama.coverImages2 = originDrama.coverImages2
        destDrama.status = originDrama.status
        destDrama.total = originDrama.total
        destDrama.unlockIndex = originDrama.unlockIndex
        destDrama.episodeStatusList = originDrama.episodeStatusList?.toList()
        destDrama.index = originDrama.index
        destDrama.type = originDrama.type
        destDrama.typeId = originDrama.typeId
        destDrama.desc = originDrama.desc
        destDrama.scriptName = originDrama.scriptName
        destDrama.scriptAuthor = originDrama.scriptAuthor
        destDrama.createTime = originDrama.createTime
        destDrama.actionTime = originDrama.actionTime
        destDrama.freeSet = originDrama.freeSet
        destDrama.lockSet = originDrama.lockSet
        destDrama.icpNumber = originDrama.icpNumber
        destDrama.isFavor = originDrama.isFavor
        destDrama.favoriteTime = originDrama.favoriteTime
        destDrama.favoriteCount = originDrama.favoriteCount
        destDrama.groupId = originDrama.groupId
        destDrama.recMap = originDrama.recMap
        destDrama.levelLabel = originDrama.levelLabel
        destDrama.isPotential = originDrama.isPotential
    }

    /**
     * Builds a drama from a map keyed by snake_case names. The leading fields use hard casts, so a
     * missing key (null) or a different boxed type, such as an Int stored under "drama_id",
     * throws. The catch then returns the drama with every later field still at its default. The
     * favorite fields and the episode list use safe casts with fallbacks, but they are reached
     * only when all the hard casts succeed.
     */
    fun createDJXDramaWithMap(map: Map<String, Any?>): DJXDrama {
        val drama = DJXDrama()
        try {
            drama.id = map["drama_id"] as Long
            drama.title = map["title"] as String
            drama.coverImage = map["cover_image"] as String
            drama.status = map["status"] as Int
            drama.total = map["total"] as Int
            drama.unlockIndex = map["unlock_index"] as Int
            drama.index = map["index"] as Int
            drama.type = map["type"] as String
            drama.desc = map["desc"] as String
            drama.icpNumber = map["icp_number"] as String
            drama.scriptName = map["script_name"] as String
            drama.scriptAuthor = map["script_author"] as String
            drama.createTime = map["create_time"] as Long
            drama.actionTime = map["action_time"] as Long
            drama.groupId = map["group_id"] as Long
            // The safe cast only checks that the value is a List; generic element types are
            // erased, so a list holding something other than DJXEpisodeStatus fails later, when an
            // element is read.
            drama.episodeStatusList = map["episode_status_list"] as? List<DJXEpisodeStatus> ?: emptyList()
            drama.isFavor = map["favorite_state"] as? Boolean ?: false
            drama.favoriteTime = map["favorite_time"] as? Long ?: 0
            drama.favoriteCount = map["favorite_count"] as? Int ?: 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return drama
    }

    /**
     * Same mapping as createDJXDramaWithMap, with the optional fields read in a different order.
     * The map is not modified.
     */
    fun createDJXDrama(map: MutableMap<String, Any?>): DJXDrama {
        val drama = DJXDrama()
        try {
            drama.id = map["drama_id"] as Long
            drama.title = map["title"] as String
            drama.coverImage = map["cover_image"] as String
            drama.status = map["status"] as Int
            drama.total = map["total"] as Int
            drama.unlockIndex = map["unlock_index"] as Int
            drama.index = map["index"] as Int
            drama.type = map["type"] as String
            drama.desc = map["desc"] as String
            drama.icpNumber = map["icp_number"] as String
            drama.scriptName = map["script_name"] as String
            drama.scriptAuthor = map["script_author"] as String
            drama.createTime = map["create_time"] as Long
            drama.actionTime = map["action_time"] as Long
            drama.groupId = map["group_id"] as Long
            drama.isFavor = map["favorite_state"] as? Boolean ?: false
            drama.favoriteTime = map["favorite_time"] as? Long ?: 0L
            drama.favoriteCount = map["favorite_count"] as? Int ?: 0
            drama.episodeStatusList = map["episode_status_list"] as? List<DJXEpisodeStatus> ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return drama
    }

    /**
     * Sends plain text through the system chooser; a null title shows the chooser's default
     * heading. No NEW_TASK flag is set, so context should be an Activity.
     */
    fun shareText(context: Context, text: String) {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        context.startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Always declares image/jpeg whatever the real format is, and grants no URI permission, so the
     * receiving app must already be able to read imageUri.
     */
    fun shareImage(context: Context, imageUri: Uri) {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, imageUri)
            type = "image/jpeg"
        }
        context.startActivity(Intent.createChooser(intent, null))
    }

    fun shareImage(context: Context, bitmap: Bitmap, shareText: String? = "", shareTitle: String? = "") {
        try {
            // 将 Bitmap 保存为文件
            val file = saveBitmapToFile(context, bitmap) ?: return
            val intent = Intent(Intent.ACTION_SEND)

            // 使用 FileProvider 获取 content:// 格式的 URI
            val uri = FileProvider.getUriForFile(
                context, App.instance.packageName + ".fileprovider", file
            )

            // 创建 Intent
            intent.apply {
                putExtra(Intent.EXTRA_TEXT, shareText) // 添加文字描述
                putExtra(Intent.EXTRA_SUBJECT, shareTitle)
                // 分享图片
                type = if (uri != null) {
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // This grant lets the app picked from the chooser open the content URI without
                    // any storage permission of its own.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // 允许读取文件 URI
                    "image/*" // 设置 MIME 类型为图片
                } else {
                    "text/plain" // 设置 MIME 类型为文本
                }
            }

            // 启动分享
            try {
                // shareTitle goes into the heading verbatim, so a null title prints "分享: null".
                context.startActivity(Intent.createChooser(intent, "分享: $shareTitle"))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "没有找到可用的分享应用", Toast.LENGTH_SHORT).show()
            }
        } catch (t: Exception) {
            ElretoLog.d("AppUtil", t.message)
        }
    }

    /**
     * Every call writes a new file named after the current milliseconds, so shared images
     * accumulate in the external files directory, and nothing in this object deletes them. The
     * quality value 100 is ignored for PNG, which is lossless. Returns null when external storage
     * is unavailable or the write throws.
     */
    private fun saveBitmapToFile(context: Context, bitmap: Bitmap): File? {
        val fileName = "shared_image_${System.currentTimeMillis()}.png" // 自动生成文件名
        val directory = context.getExternalFilesDir(null) ?: return null // 获取应用的外部文件目录
        val file = File(directory, fileName)

        return try {
            FileOutputStream(file).use { fos ->
                // 将 Bitmap 压缩为 PNG 并写入文件
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Fixed-name variant that keeps one file per name by deleting any existing file first. A
     * failed delete is only logged, and the write is still attempted. Returns null when external
     * storage is unavailable or the write throws.
     */
    internal fun saveBitmapToFile(context: Context, bitmap: Bitmap, fileName: String): File? {
        val directory = context.getExternalFilesDir(null) ?: return null // 获取应用的外部文件目录
        val file = File(directory, fileName)

        // 检查文件是否存在，如果存在则删除
        if (file.exists()) {
            if (!file.delete()) {
                // 处理删除失败的情况（可选）
                Log.w("FileUtils", "Failed to delete existing file: ${file.absolutePath}")
            }
        }

        return try {
            FileOutputStream(file).use { fos ->
                // 将 Bitmap 压缩为 PNG 并写入文件
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Renders a QR code with ZXing into an RGB_565 bitmap, which has no alpha channel and uses
     * half the memory of ARGB_8888. The loop reads width × height matrix cells and sets each pixel
     * individually, with dark modules black. Only WriterException is turned into null; other
     * exceptions thrown by encode reach the caller.
     */
    internal fun generateQRCode(text: String, width: Int, height: Int): Bitmap? {
        return try {
            val writer = MultiFormatWriter()
            val bitMatrix: BitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height)
            val barcodeEncoder = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

            for (x in 0 until width) {
                for (y in 0 until height) {
                    barcodeEncoder.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            barcodeEncoder
        } catch (e: WriterException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Copies the original into a new mutable bitmap so the source stays untouched, then draws the
     * QR code centered horizontally with its bottom edge bottomMargin pixels above the image
     * bottom. For a 720 × 1080 image with a 160 px code and a margin of 72: left = (720 − 160) / 2
     * = 280 and top = 1080 − 160 − 72 = 848. A code larger than the image gives negative offsets
     * and is clipped.
     */
    internal fun combineImageAndQRCode(
        originalBitmap: Bitmap,
        qrCodeBitmap: Bitmap,
        bottomMargin: Int
    ): Bitmap {
        // 创建一个可变的 Bitmap，用于合成
        val combinedBitmap = originalBitmap.copy(originalBitmap.config, true)
        val canvas = Canvas(combinedBitmap)
        val paint = Paint()

        // 将二维码图片绘制到原始图片上
        val qrCodeWidth = qrCodeBitmap.width
        val qrCodeHeight = qrCodeBitmap.height
        val left = (combinedBitmap.width - qrCodeWidth) / 2 // 水平居中
        val top =
            combinedBitmap.height - qrCodeHeight - bottomMargin // 距离底部 bottomMargin 像素
        canvas.drawBitmap(qrCodeBitmap, left.toFloat(), top.toFloat(), paint)

        return combinedBitmap
    }

    /**
     * Loads the poster with Picasso, resized to 320 × 480 dp and center-cropped. In onBitmapLoaded
     * it stamps a QR code for webUrl 56 dp above the bottom and shares the result. Picasso
     * delivers the Target callbacks later on the main thread, so the value returned is the blank
     * placeholder created below; the composed image reaches the user only through shareImage. Load
     * failures are only logged, and nothing is shared.
     */
    fun sharePosterImage(
        context: Context, imagePath: String, webUrl: String, shareText: String? = "",
        shareTitle: String? = ""
    ): Bitmap? {
        var target: Target? = null
        // The placeholder is sized in pixels, unlike the dp sizes requested from Picasso.
        var bitmapResult = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)

        // 这里将 320dp 和 480dp 转换为 px
        val targetWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 320f, context.resources.displayMetrics
        ).toInt()
        val targetHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 480f, context.resources.displayMetrics
        ).toInt()

        try {
            target = (object : Target {

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    //显示错误
                    ElretoLog.d(e.toString())
                }

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                    //生成带有二维码的图片
                    // 创建二维码 Bitmap
                    val qrCodeBitmap = generateQRCode(text = webUrl, width = 80,height = 80)
                    if (qrCodeBitmap != null) {
                        // 创建合成后的 Bitmap
                        bitmapResult = combineImageAndQRCode(
                            bitmap,
                            qrCodeBitmap,
                            bottomMargin = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                56f,
                                context.resources.displayMetrics
                            ).toInt()
                        )
                        shareImage(
                            context,
                            bitmapResult,
                            shareText,
                            shareTitle
                        )
                    }
                }

            })
            // Picasso holds targets weakly, so the poster's target is kept until the next poster.
            posterTarget = target
            Picasso.get().load(imagePath).resize(targetWidth, targetHeight).centerCrop()
                .into(target)
        } catch (e: Exception) {
            ElretoLog.d(e.message)
        }

        return bitmapResult
    }

    /**
     * Each of the three flows has one slot that holds only its latest target. Starting a second
     * load in the same flow releases the first target, whose callback may then never fire.
     */
    private var posterTarget: Target? = null
    private var shareAppTarget: Target? = null
    private var shareAppImageTarget: Target? = null

    /**
     * Chooses the URL encoded in the QR code. The item's inviteUrl wins when it is set. Otherwise
     * a signed-in user (uid > 0) with an invite code gets an invite link carrying uid and code. A
     * signed-in user without a code, or no user at all, gets the generic share page. The fixed
     * cover image is then rendered and saved by createShareAppImage. callback hears only about
     * success, and synchronous exceptions are logged.
     */
    fun initShareAppImage(
        context: Context,
        customItem: ShareAppDialog.ShareAppItem,
        callback: Callback?
    ) {
        var webUrl: String = ""
        if (customItem.inviteUrl.isNotEmpty()){
            webUrl = customItem.inviteUrl
        }else{
            val elretoUserInfo = DiscuzAPI.getElretoUserInfo()
            if (elretoUserInfo != null && elretoUserInfo.uid > 0){
                if (!elretoUserInfo.inviteCode.isNullOrEmpty()){
                    webUrl = "https://www.video-app.example/home.php?mod=invite&u=" + elretoUserInfo.uid +"&c=" + elretoUserInfo.inviteCode
                } else{
                    webUrl = "https://www.video-app.example/share.php"
                }
            } else{
                webUrl = "https://www.video-app.example/share.php"
            }
        }
        try {
            AppUtil.createShareAppImage(
                context,
                "https://www.video-app.example/static/image/task/share_app_cover.png",
               webUrl,
               customItem.inviteCode,
                callback
            )
        } catch (e: Exception) {
            ElretoLog.d(e.message)
        }
    }

    /**
     * Works like sharePosterImage, but at 360 × 540 dp with a 160 px code and a fixed 72 px
     * margin, and the result is saved instead of shared. The file name joins
     * CommonConstants.ShareTaskAppOfImage, the invite code and ".png", so each invite code keeps
     * one file that is replaced on every call. onSuccess runs before the file is written, and
     * onBitmapFailed never calls the callback. Returns the blank 480 × 720 px placeholder.
     */
    fun createShareAppImage(
        context: Context, imagePath: String, webUrl: String,inviteCode: String,
        callback: Callback?
    ): Bitmap? {
        var target: Target? = null
        var bitmapResult = Bitmap.createBitmap(480, 720, Bitmap.Config.ARGB_8888)

        // 这里将 360dp 和 540dp 转换为 px
        val targetWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 360f, context.resources.displayMetrics
        ).toInt()
        val targetHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 540f, context.resources.displayMetrics
        ).toInt()

        try {
            target = (object : Target {

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    //显示错误
                    ElretoLog.d(e.toString())
                }

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                    //生成带有二维码的图片
                    // 创建二维码 Bitmap
                    val qrCodeBitmap = generateQRCode(text = webUrl, width = 160, height = 160)
                    if (qrCodeBitmap != null) {
                        // 创建合成后的 Bitmap
                        bitmapResult = AppUtil.combineImageAndQRCode(
                            bitmap,
                            qrCodeBitmap,
                            bottomMargin = 72
                        )
                        callback?.onSuccess()
                        //将图片进行保存
                        saveBitmapToFile(
                            context,
                            bitmapResult,
                            CommonConstants.ShareTaskAppOfImage + "." + inviteCode + ".png"
                        )

                    }
                }

            })


            // Kept like posterTarget (Picasso holds targets weakly).
            shareAppTarget = target
            Picasso.get().load(imagePath).resize(targetWidth, targetHeight).centerCrop()
                .into(target)
        } catch (e: Exception) {
            ElretoLog.d(e.message)
        }

        return bitmapResult
    }

    /**
     * Third variant, at 306 × 594 dp with a 128 px code and a 72 px margin. It stores a fixed
     * "share_image_<inviteCode>.png" copy and also shares through shareImage, which writes another
     * timestamped file. As with the other two, the caller receives the blank 320 × 480 px
     * placeholder.
     */
    fun shareAppImage(
        context: Context, imagePath: String, webUrl: String, inviteCode: String, shareText: String? = "",
        shareTitle: String? = ""
    ): Bitmap? {
        var target: Target? = null
        var bitmapResult = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)

        // 这里将 306dp 和 594dp 转换为 px
        val targetWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 306f, context.resources.displayMetrics
        ).toInt()
        val targetHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 594f, context.resources.displayMetrics
        ).toInt()

        try {
            target = (object : Target {

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    //显示错误
                    ElretoLog.d(e.toString())
                }

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                    //生成带有二维码的图片
                    // 创建二维码 Bitmap
                    val qrCodeBitmap = generateQRCode(text = webUrl, width = 128, height = 128)
                    if (qrCodeBitmap != null) {
                        // 创建合成后的 Bitmap
                        bitmapResult = AppUtil.combineImageAndQRCode(
                            bitmap,
                            qrCodeBitmap,
                            bottomMargin = 72
                        )
                        //将图片进行保存
                        saveBitmapToFile(context,bitmapResult,"share_image_" + inviteCode + ".png")
                        shareImage(
                            context,
                            bitmapResult,
                            shareText,
                            shareTitle
                        )
                    }
                }

            })


                shareAppImageTarget = target
                Picasso.get().load(imagePath).resize(targetWidth, targetHeight).centerCrop()
                    .into(target)
        } catch (e: Exception) {
            ElretoLog.d(e.message)
        }

        return bitmapResult
    }

    /**
     * Flattens a list of nested maps and lists into "path: value" lines, depth first in iteration
     * order, with each top-level map prefixed by map[i]. For example, [{a: {b: 1}, c: [x, y]}]
     * gives "map[0].a.b: 1", "map[0].c[0]: x" and "map[0].c[1]: y". Empty maps and lists add
     * nothing, a null leaf prints as "path: null", and a null input list returns an empty result.
     */
    fun convertToStringCombinations(map: List<Map<String, Any?>>?): List<String> {
        val items = mutableListOf<String>()

        // 递归处理函数，生成路径并将结果存入 items
        fun recursiveConvert(path: String, value: Any?) {
            if (value is Map<*, *>) {
                value.forEach { (key, subValue) ->
                    recursiveConvert(if (path.isEmpty()) "$key" else "$path.$key", subValue)
                }
            } else if (value is List<*>) {
                value.forEachIndexed { index, subValue ->
                    recursiveConvert(if (path.isEmpty()) "[$index]" else "$path[$index]", subValue)
                }
            } else {
                // 将当前路径和值加入到items中
                items.add("$path: $value")
            }
        }

        map?.forEachIndexed { index, innerMap ->
            recursiveConvert("map[$index]", innerMap)
        }

        return items
    }

    /**
     * For {a: 1, b: {c: 2}}, the nested call adds "c=2" first, and then "b.c=2" is added from the
     * mapped list, giving ["a=1", "c=2", "b.c=2"]. Only one parent level is joined per line: {b:
     * {c: {d: 1}}} yields "d=1", "c.d=1" and "b.c={d=1}". Nested keys are cast to String, so a
     * non-String key throws ClassCastException.
     */
    fun convertMapToStrings(map: Map<String, Any?>?): List<String> {
        val items = mutableListOf<String>()

        fun processEntry(key: String, value: Any?) {
            if (value is Map<*, *>) {
                val subList = value.map { (subKey, subValue) ->
                    val fullKey = "$key.$subKey"
                    processEntry(subKey as String, subValue)
                    "$fullKey=$subValue"
                }
                items.addAll(subList)
            } else {
                items.add("$key=$value")
            }
        }

        map?.forEach { (k, v) ->
            processEntry(k, v)
        }

        return items
    }

    /**
     * For {a: 1, b: {c: 2, d: [3, 4]}} the output is "a: 1", "b: <complex_value>", "2", "3", "4".
     * Leaves under a complex value are listed without their keys, in iteration order, right after
     * the parent's marker line.
     */
    fun stringifyMap(map: Map<String, Any?>?): List<String> {
        val items = mutableListOf<String>()

        map?.forEach { (k, v) ->
            // 将顶级键值对加入到 items 中
            items.add("$k: ${if (v is Map<*, *> || v is List<*>) "<complex_value>" else v}")

            // 处理复杂值（Map 或 List）
            if (v is Map<*, *> || v is List<*>) {
                fun processValue(value: Any?) {
                    when (value) {
                        is Map<*, *> -> {
                            value.forEach { (subKey, subValue) ->
                                val path = "$subKey"
                                processValue(subValue)
                            }
                        }

                        is List<*> -> {
                            value.forEach { subValue ->
                                processValue(subValue)
                            }
                        }

                        else -> {
                            // 为基础类型的值添加一个 item
                            items.add("$value")
                        }
                    }
                }

                processValue(v)
            }
        }

        return items
    }

    /**
     * Appends all descendants in depth-first pre-order, so each child comes before its own
     * children; the root itself is not added.
     */
    fun getAllChildViews(view: View, childViews: MutableList<View>) {
        if (view is ViewGroup) {
            view.children.forEach { child ->
                childViews.add(child)
                getAllChildViews(child, childViews)
            }
        }
    }

    /**
     * Same traversal, but it also shows a long toast for every AppCompatTextView it meets. Android
     * queues toasts, so many text views produce a long run of toasts.
     */
    fun getAllChildViews(context: Context, view: View, childViews: MutableList<View>) {
        if (view is ViewGroup) {
            view.children.forEach { child ->
                if (child is AppCompatTextView) {
                    Toast.makeText(
                        context,
                        "textView id = ${child.id},text = ${child.text} ;tag = ${child.tag}\n",
                        Toast.LENGTH_LONG
                    ).show()
                }
                childViews.add(child)
                getAllChildViews(context, child, childViews)
            }
        }
    }

    /**
     * Also pre-order with the root excluded, but it collects only views that clazz.isInstance
     * accepts, which includes subclasses. Recursion continues into every child whether or not it
     * matched, so matches nested inside matching groups are found too.
     */
    fun <T : View> getAllChildViewsOfType(
        view: View,
        childViews: MutableList<T>,
        clazz: Class<T>
    ) {
        if (view is ViewGroup) {
            val count = view.childCount
            for (i in 0 until count) {
                val child = view.getChildAt(i)
                if (clazz.isInstance(child)) {
                    clazz.cast(child)?.let { childViews.add(it) }
                }
                getAllChildViewsOfType(child, childViews, clazz)
            }
        }
    }

    /**
     * Writes one newline-terminated line per view, containing the index, the simple class name and
     * the hash code.
     */
    fun viewsToString(views: List<View>): String {
        val stringBuilder = StringBuilder()
        views.forEachIndexed { index, view ->
            stringBuilder.append("View $index: ")
            stringBuilder.append("${view.javaClass.simpleName}@${view.hashCode()}\n")
        }
        return stringBuilder.toString()
    }

    /**
     * The dramaDetail part has no newline of its own; dramaDetailToString output ends with one. A
     * null detail prints "null", and the next entry then continues on the same line.
     */
    fun djxDrawControllerViewsToString(views: List<DJXDrawControllerLayout2>): String {
        val stringBuilder = StringBuilder()
        views.forEachIndexed { index, view ->
            stringBuilder.append("View index = $index: ")
            stringBuilder.append("View id = ${view.id} \n")
            stringBuilder.append("view dramaDetail = ${view.dramaDetail?.let { AppUtil.dramaDetailToString(it) }}")
        }
        return stringBuilder.toString()
    }

    /**
     * Overwrites any existing file and writes the content as UTF-8, the default for toByteArray.
     * Does nothing when the external files directory is unavailable, and only prints IOExceptions.
     */
    fun writeStringToFile(context: Context, fileName: String, content: String) {
        // 获取外部存储目录
        val externalStorageDir = context.getExternalFilesDir(null)
        if (externalStorageDir != null) {
            val file = File(externalStorageDir, fileName)
            try {
                // 将字符串写入文件
                FileOutputStream(file).use { fos ->
                    fos.write(content.toByteArray())
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Takes the default number of free episodes from R.string.drama_freeset_default_value and
     * lowers it to at most 20 % of the total (truncated), never above 20. With a total of 60 the
     * cap is min(12, 20) = 12. With a total of 4, 0.8 truncates to 0, so any positive default
     * becomes 0. The default is never raised, and a non-numeric resource throws
     * NumberFormatException.
     */
    fun getDefaultDramaFreeSet(context: Context,dramaTotal: Int): Int {
        val resources: Resources = context.getResources()
        val default_freeset_value = resources.getString(R.string.drama_freeset_default_value)
        var devultFreeSet = default_freeset_value.toInt()
        val freeSet = 0.2 * dramaTotal
        val maxFreeSet = minOf(freeSet.toInt(),20)
        if (devultFreeSet > maxFreeSet){
            devultFreeSet = maxFreeSet
        }
        return devultFreeSet
    }

    /**
     * Takes the default from R.string.drama_lockset_default_value and caps it at 20 % of the
     * total, clamped into [3, 10]. A total of 10 gives 2, raised to 3; a total of 30 gives 6; a
     * total of 100 gives 20, cut to 10. Only the cap is clamped, so a default already below it is
     * kept even when it is under 3.
     */
    fun getDefaultDramaLockSet(context: Context,dramaTotal: Int): Int {
        val resources: Resources = context.getResources()
        val default_lockset_value = resources.getString(R.string.drama_lockset_default_value)
        var devultLockSet = default_lockset_value.toInt()
        val lockset = 0.2 * dramaTotal
        val minLockSet = minOf(lockset.toInt(),10)
        val minLockSet2 = maxOf(minLockSet,3)
        if (devultLockSet > minLockSet2) {
            devultLockSet = minLockSet2
        }
        return devultLockSet
    }

    /**
     * Calls DJXSdk's verifyDramaParams with a listener that may set resultVerify, then returns
     * resultVerify.element right away. The result is true only if the listener set it before
     * verifyDramaParams returned; otherwise BooleanRef's initial false comes back. When the SDK
     * has not started, a short toast appears and false is returned.
     */
    fun verifyDramaParams(currContext: Context, currTag: String, total: Int, freeSet: Int, lockSet: Int): Boolean {

        // 由回调写入校验结果
        val resultVerify = Ref.BooleanRef()
        if (DJXSdk.isStartSuccess()) {
            val listener = AppUtilVerifyDramaParamsCallback(currTag, resultVerify, currContext)
            DJXSdk.service().verifyDramaParams(total, freeSet, lockSet, listener)
        } else {
            Toast.makeText(currContext, "sdk还未初始化", Toast.LENGTH_SHORT).show()
        }

        return resultVerify.element
    }

    /**
     * Registers static defaults shared by every SmartRefreshLayout in the process: a
     * MaterialHeader tinted with the accent color, SmartBallPulseFooter, and behavior flags. Those
     * flags make content move with the header and footer, keep the footer following when there is
     * no more data, and turn off load-more on short content and overscroll drag.
     */
    fun initRefreshLayout() {
        try {
            SmartRefreshLayout.setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator { context: Context, layout: RefreshLayout ->
                MaterialHeader(context)
                    .setColorSchemeColors(
                        ContextCompat.getColor(
                            context,
                            R.color.common_accent_color
                        )
                    )
            })
            SmartRefreshLayout.setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator { context: Context, layout: RefreshLayout ->
                SmartBallPulseFooter(context)
            })
            SmartRefreshLayout.setDefaultRefreshInitializer(DefaultRefreshInitializer { context: Context, layout: RefreshLayout ->
                layout.setEnableHeaderTranslationContent(true)
                    .setEnableFooterTranslationContent(true)
                    .setEnableFooterFollowWhenNoMoreData(true)
                    .setEnableLoadMoreWhenContentNotFull(false)
                    .setEnableOverScrollDrag(false)
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Builds a multiline debug dump of a DramaDetail with one "name: value" line per field; drama
     * uses its own toString. firstCovers is appended only when non-null, joined by ", ".
     */
    fun dramaDetailToString(detail: DramaDetail): String {
        val builder = StringBuilder()
        builder.append("isDrawAd: ${detail.isDrawAd}\n")
        builder.append("index: ${detail.index}\n")
        builder.append("status: ${detail.status}\n")
        builder.append("groupId: ${detail.groupId}\n")
        builder.append("frontGroupId: ${detail.frontGroupId}\n")
        builder.append("drama: ${detail.drama}\n")
        builder.append("channelId: ${detail.channelId}\n")
        builder.append("isLiked: ${detail.isLiked}\n")
        builder.append("likeCount: ${detail.likeCount}\n")
        builder.append("likeTime: ${detail.likeTime}\n")
        builder.append("nextGroupId: ${detail.nextGroupId}\n")
        builder.append("nextRecommendSkitId: ${detail.nextRecommendSkitId}\n")
        builder.append("providerId: ${detail.providerId}\n")
        builder.append("rankId: ${detail.rankId}\n")
        builder.append("reqId: ${detail.reqId}\n")
        builder.append("skitId: ${detail.skitId}\n")
        builder.append("skitName: ${detail.skitName}\n")
        builder.append("skitTotal: ${detail.skitTotal}\n")
        builder.append("videoDuration: ${detail.videoDuration}\n")
        builder.append("videoId: ${detail.videoId}\n")
        builder.append("videoModel: ${detail.videoModel}\n")
        builder.append("videoSize: ${detail.videoSize}\n")
        builder.append("cellType: ${detail.cellType}\n")
        if (detail.firstCovers != null) {
            val firstCovers = detail.firstCovers
            val coversString = firstCovers.joinToString(", ")
            builder.append("firstCovers: $coversString\n")
        }
        return builder.toString()
    }

    /**
     * Converts dp to pixels using the display density and truncates toward zero: 10.5 dp at
     * density 1.5 gives 15.75, which becomes 15.
     */
    fun dpToPx(context: Context, dpValue: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue,
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * The drama and its entry source are handed over through static fields on
     * DramaCustomDetailActivity rather than the intent. They are therefore shared state, and a
     * later call made before the activity reads them replaces them. The intent carries four
     * boolean flags plus groupId as from_gid. The ad slots come from getInsertPositions(total), so
     * 40 episodes give "5,15,25,35". Exceptions, including a start from a non-Activity context,
     * are only logged.
     */
    fun playDrama(
        context: Context,
        currDrama: DJXDrama,
        enterFrom: DJXDramaEnterFrom = DJXDramaEnterFrom.DEFAULT
    ) {
        try {
            val intent = Intent(context, DramaCustomDetailActivity::class.java)
            DramaCustomDetailActivity.outerDrama = currDrama
            DramaCustomDetailActivity.enterFrom = enterFrom
            intent.putExtra(
                "key_drama_hide_reward_dialog",
                true
            )
            intent.putExtra(
                "key_drama_enable_continues_unlock",
                false
            )
            intent.putExtra("from_gid", currDrama.groupId)
            //开启 设置 是否开启无限加载
            intent.putExtra(
                "key_drama_enable_infinity",
                true
            )
            // 开启 剧集插入广告
            intent.putExtra(
                "key_drama_insert_draw_ad",
                true
            )

            //剧集插入大图视频广告
            var drawAdPosistions = AppUtil.getInsertPositions(currDrama.total)
            intent.putExtra(
                "key_drama_insert_draw_ad_config",
                drawAdPosistions
            )
            context.startActivity(intent)
        } catch (t: Exception) {
            ElretoLog.d(t.message)
        }
    }

    fun goTaskCenter(context: Context) {
        val intent = Intent(context, TaskCenterActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * Acts only when the referenced context is still alive and is an Activity. onBackPressed runs
     * the activity's normal back handling, which by default finishes it.
     */
    fun activityBackFromContextRef(mContextRef: WeakReference<Context>) {
        val currContext = mContextRef.get()
        if (currContext is Activity) {
            currContext.onBackPressed()
        }
    }

    /**
     * The uid comes from taskInfo when it is positive, otherwise from the signed-in user; with
     * neither, it keeps TaskEvent's default. A positive relatedTaskId sets progress and, when
     * given, relatedTaskType; 0 sets progress only. A negative id is stored in relatedTaskId but
     * leaves progress unset. taskType is filled from taskInfo.scriptName. deviceId comes from
     * getDeviceOAID, which returns a fixed literal, so every event carries the same value.
     */
    fun createTaskEvent(
        code: Int, eventType: String, taskInfo: TaskInfo,
        relatedTaskId: Int = 0, relatedTaskProgress: Int,
        relatedTaskType: String? = null, adsInfo: AdsTaskInfo? = null,
        duanjuInfo: WatchDuanjuTaskInfo? = null
    ): TaskEvent {

        val currEvent = TaskEvent()
        currEvent.code = code
        when (taskInfo.uid > 0) {
            true -> currEvent.uid = taskInfo.uid
            false -> {
                val currUserInfo = DiscuzAPI.getElretoUserInfo()
                if (currUserInfo != null) {
                    currEvent.uid = currUserInfo.uid
                }
            }
        }

        currEvent.eventType = eventType
        currEvent.taskType = taskInfo.scriptName
        currEvent.taskId = taskInfo.taskId
        currEvent.relatedTaskId = relatedTaskId
        when (relatedTaskId > 0) {
            true -> {
                relatedTaskType?.let {
                    currEvent.relatedTaskType = it
                }

                currEvent.progress = relatedTaskProgress
            }
            false -> {
                if(relatedTaskId == 0){
                    currEvent.progress = relatedTaskProgress
                }
            }
        }

        currEvent.isProgressNode = taskInfo.isProgressNode
        currEvent.isSeries = taskInfo.isSeries
        currEvent.deviceType = "androidos"
        currEvent.deviceId = AppUtil.getDeviceOAID()
        adsInfo?.let {
            currEvent.adsTaskInfo = it
        }

        duanjuInfo?.let {
            currEvent.watchDuanjuTaskInfo = it
        }

        return currEvent
    }

    /**
     * The single M and d letters accept months and days with one or two digits. SimpleDateFormat
     * is lenient by default, so out-of-range fields roll over; month 13, for example, becomes
     * January of the following year. Returns null on failure after printing the message.
     */
    fun convertStringToDate(dateString: String): Date? {
        val formatter = SimpleDateFormat("yyyy-M-d HH:mm", Locale.getDefault())
        return try {
            // 获取设备当前的时区
            formatter.timeZone = TimeZone.getDefault()
            formatter.parse(dateString)
        } catch (e: Exception) {
            println("日期解析出错: ${e.message}")
            null
        }
    }

    /**
     * LocalDateTime.parse expects ISO-8601 with a 'T' between date and time, two-digit fields, and
     * optional seconds. The "yyyy-M-d HH:mm" strings used by convertStringToDate and isAfter
     * therefore do not parse here. The time is read in the system zone, and ZonedDateTime.of moves
     * a time that falls in a daylight-saving gap forward by the gap length. Returns epoch
     * milliseconds, or -1 on failure.
     */
    fun convertStringToUTC(dateString: String): Long {
        return try {
            // 获取设备当前的时区
            val localZoneId = ZoneId.systemDefault()

            val localDateTime = LocalDateTime.parse(dateString)
            val zonedDateTime = ZonedDateTime.of(localDateTime, localZoneId)
            zonedDateTime.toInstant().toEpochMilli()
        } catch (e: Exception) {
            e.printStackTrace()
            -1L  // 如果解析失败，返回 -1
        }
    }

    /**
     * Returns true only when the current moment is strictly after the parsed time. An unparseable
     * string also gives false, the same as a future time, so the two cases look identical to
     * callers. Uses the same lenient pattern as convertStringToDate.
     */
    fun isAfter(dateString: String): Boolean {
        val formatter = SimpleDateFormat("yyyy-M-d HH:mm", Locale.getDefault())
        // 获取设备当前的时区
        formatter.timeZone = TimeZone.getDefault()
        try {
            val targetDate = formatter.parse(dateString)
            if (targetDate != null) {
                val targetCal = Calendar.getInstance()
                targetCal.time = targetDate

                val nowCal = Calendar.getInstance()
                return nowCal.after(targetCal) // 检查当前时间是否在目标时间之后
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns null when there is no clip, no item, or the first item carries no text, such as a
     * URI-only item. In every other case the text is returned, whether or not it is an invite.
     * Only text that contains the package name and both inviter_uid and invite_code is parsed. If
     * the parsed uid > 0, the code is non-empty and SecurePreferences is initialized, the raw text
     * is stored under "invite_params" and the clipboard cleared. On Android 10 and later the clip
     * is readable only while the app has input focus.
     */
    fun checkClipboardForInvitation(context: Context): String? {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
                as ClipboardManager

            if (!clipboard.hasPrimaryClip()) return null

            val clipData = clipboard.primaryClip ?: return null
            if (clipData.itemCount == 0) return null

            val clipboardText = clipData.getItemAt(0).text?.toString() ?: return null

            // 验证是否为本应用的邀请链接
            if (clipboardText.isNotEmpty() && clipboardText.contains(context.packageName)) {
                if (!clipboardText.contains("inviter_uid") || !clipboardText.contains("invite_code")) {
                    return clipboardText
                }

                // 解析并存储邀请参数
                val inviteParams = InviteInfo.deserialize(clipboardText)
                if (inviteParams.inviterUid > 0 && !inviteParams.inviteCode.isNullOrEmpty() && SecurePreferences.isInited()) {
                    SecurePreferences.saveJsonStr("invite_params", clipboardText)
                    ClipboardHelper.clearClipboardSafely(context)
                }
            }
            return clipboardText
        } catch (e: Exception) {
            Log.e("Clipboard", "Error: ${e.message}")
            return null
        }
    }

    /**
     * The request is stored under "js_wxlogin_request" before branching, so it is saved on both
     * paths. When DJX reports no login, DjxLoginDialog is shown. Otherwise a SendAuth request with
     * the listed scopes and state "none" goes out through WXAPIFactory; sendReq only hands it
     * over, its boolean result is ignored, and the response arrives outside this method.
     * Exceptions are logged under the TaskCenterActivity tag.
     */
    fun requestElretoLogin(context: Context,request: String?,isShowLoadingProgress: Boolean = true) {
        try {
            request?.let { SecurePreferences.putString("js_wxlogin_request",it) }
            if (!DJXSdk.service().isLogin) {
                // 登陆
                val builder = DjxLoginDialog(context)
                builder.setIsShowLoadingProgress(isShowLoadingProgress)
                builder.show()
            } else {
                val api = WXAPIFactory.createWXAPI(
                    context,
                    "WX_APP_ID_PLACEHOLDER",
                    false
                )
                val req = SendAuth.Req()
                req.scope =
                    "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact"
                req.state = "none"
                api.sendReq(req)
            }
        } catch (e: Exception) {
            Log.e("TaskCenterActivity", e.message ?: e.toString())
        }
    }

    /**
     * Reads back the raw invite text that checkClipboardForInvitation stored and deserializes it.
     * Returns null when SecurePreferences is not initialized, nothing has been saved, or
     * deserializing throws, which is logged.
     */
    fun obtainInviteInfo(context: Context): InviteInfo? {
        try {
            if (SecurePreferences.isInited()) {
                var inviteStr: String? =
                    SecurePreferences.getJsonStr("invite_params")
                if (!inviteStr.isNullOrEmpty()) {
                    var inviteInfo: InviteInfo? = InviteInfo.deserialize(inviteStr)
                    return inviteInfo
                }
            }
        } catch (t: Exception) {
            ElretoLog.d(t.message)
        }
        return null
    }

    /**
     * Empty text hides the view and returns early. Nothing here sets the view back to VISIBLE, so
     * a reused view that was hidden once stays hidden. Otherwise the text is parsed as HTML in
     * legacy mode, which needs API 24, so anchors become URL spans and
     * AppUtilInitClickableTextViewMovementMethod receives the taps.
     */
    fun initClickableTextView(context: Context, clickableTextView: TextView,clickableText: String) {
        if (clickableText.length <= 0){
            clickableTextView.visibility = View.GONE
            return
        }
        // 处理可点击文本
        val spannable = SpannableString.valueOf(clickableText)
        val spanned = Html.fromHtml(
            spannable.toString(),
            Html.FROM_HTML_MODE_LEGACY
        )
        val clickable = SpannableString.valueOf(spanned)
        clickableTextView.text = clickable
        clickableTextView.movementMethod = AppUtilInitClickableTextViewMovementMethod(context)
    }

    /**
     * Compares versions number by number: "1.10.0" is newer than "1.9.9". Missing numbers count
     * as 0.
     */
    fun compareVersions(a: String, b: String): Int {
        // Splits each string on runs of non-digits, so "v2.0-beta3" becomes [2, 0, 3] and suffixes
        // count only through their digits. Comparing "2.0" with "v2.0-beta3" pads the first list
        // with a 0 at the third position, and 0 vs 3 gives a negative result. A number above
        // Int.MAX_VALUE throws NumberFormatException.
        val x = a.split(Regex("\\D+")).filter { it.isNotEmpty() }.map { it.toInt() }
        val y = b.split(Regex("\\D+")).filter { it.isNotEmpty() }.map { it.toInt() }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    /**
     * Treats url as already encoded when it contains a %XX sequence and decoding changes it, and
     * then returns it unchanged. Otherwise the whole string is form-encoded in UTF-8, which also
     * escapes "/", ":", "?" and "&", and the "+" produced for spaces becomes %20; a literal plus
     * was already encoded as %2B. For example, "a b/c" → "a+b%2Fc" → "a%20b%2Fc". If a %XX is
     * present alongside a malformed "%", URLDecoder throws IllegalArgumentException, which is not
     * caught here.
     */
    fun encodeUrlParameter(url: String): String {
        // 检查URL是否已经编码
        if (url.contains("%[0-9A-Fa-f]{2}".toRegex()) && url != URLDecoder.decode(url, "UTF-8")) {
            return url
        }
        val encodedUrl = URLEncoder.encode(url, "UTF-8")

        // 替换可能被错误编码的字符
        return encodedUrl.replace("+", "%20")  // 处理空格编码
    }

    /**
     * Decodes once, and once more if the result still contains "%", so doubly encoded input
     * resolves: "%2520" → "%20" → " ". Each pass also turns "+" into a space. A literal percent
     * left after the first pass, as in "100%25" → "100%", makes the second decode throw
     * IllegalArgumentException.
     */
    @Throws(UnsupportedEncodingException::class)
    fun decodeUrlParameter(encodedUrl: String): String {
        // 解码参数
        val decoded = URLDecoder.decode(encodedUrl, "UTF-8")

        // 检查是否需要二次解码
        if (decoded.contains("%")) {
            return URLDecoder.decode(decoded, "UTF-8")
        }
        return decoded
    }

    /**
     * Returns the literal "oaid" on every device; createTaskEvent stores it as deviceId.
     */
    fun getDeviceOAID(): String{
        return "oaid"
    }
}
