/*
 * Shows a dialog with the user's invite code, a QR image and buttons to save, copy or share an
 * invite link. onCreate fills in a missing invite code from the signed-in user's info and loads
 * the matching QR PNG from app storage through a FileProvider URI into Picasso. It then wires each
 * button: the save and share handlers build the same invite URL. The agree and disagree Runnables
 * are read only when a button is tapped: close and title taps run the disagree one, the share
 * button runs the agree one. show() stretches the window to full width after the base class shows
 * it.
 */
package com.elreto.klduanju.views

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.elreto.klduanju.R
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CommonThread
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.ImageSaveHelper
import com.elreto.klduanju.utils.WXShareUtil
import com.hjq.shape.view.ShapeTextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.File
import java.io.FileNotFoundException

class ShareAppDialog(context: Context, shareItem: ShareAppItem) : Dialog(context, R.style.media_BottomDialog) {

    /**
     * Run by onCancelTips after the close icon or the title is tapped; when null, nothing extra
     * happens.
     */
    private var disagreeListener: Runnable? = null
    /**
     * Run after a share-button tap, even when building the share dialog threw, because
     * onConfirmAction is called outside that try.
     */
    private var agreeListener: Runnable? = null
    /**
     * Holds the same object the caller passed, so filling inviteCode in onCreate also changes the
     * caller's ShareAppItem.
     */
    private var customItem = shareItem
    private val TAG = "ShareAppDialog"
    /**
     * Assigned only after the load attempt, whether or not it succeeded, so the save handler may
     * store the fallback QR drawable.
     */
    private lateinit var qrCodeImageView: ImageView

    /**
     * Only requestMissingPermissions checks this list; the save handler itself checks
     * WRITE_EXTERNAL_STORAGE alone.
     */
    private val requiredPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.common_share_app_dialog)
        setCanceledOnTouchOutside(true)
        findViewById<TextView>(R.id.dialog_share_app_title).apply {
            text = context.getString(R.string.share_app_dialog_title2)
            setOnClickListener {
                dismiss()
                onCancelTips()
            }
        }
        val dialogSubTitle = findViewById<TextView>(R.id.dialogSubTitle)
        // inviteCode may still be empty here; the try block below sets the subtitle again once the
        // code is filled.
        dialogSubTitle.text = dialogSubTitle.context.getString(R.string.share_app_dialog_my_qrcode_text, customItem.inviteCode)
        // Returns at once when clickableText is empty, so the view keeps whatever text its layout
        // gives it.
        initClickableTextView(customItem.clickableText)
        findViewById<TextView>(R.id.dialogDetailText).text = customItem.detailText

        val imageView = findViewById<ImageView>(R.id.dialog_share_app_qrcode_imageview)
        try {
            // When no invite code was passed in, it is filled from the signed-in user's info, if
            // there is any. This writes into customItem, so the file name below and the copy and
            // share handlers all see the filled code. The subtitle above is then set again with
            // the filled code.
            if (customItem.inviteCode.isEmpty()) {
                val userInfo = DiscuzAPI.getElretoUserInfo()
                userInfo?.let {
                    customItem.inviteCode = userInfo.inviteCode
                    dialogSubTitle.text = dialogSubTitle.context.getString(R.string.share_app_dialog_my_qrcode_text, customItem.inviteCode)
                }
            }
            // getExternalFilesDir can return null when shared storage is unavailable, so internal
            // filesDir is the fallback. Example: package com.x and code AB12 give the file name
            // com.x.share.AB12.png.
            val externalFilesDir = imageView.context.getExternalFilesDir(null) ?: imageView.context.filesDir
            val fileName = "${imageView.context.packageName}.share.${customItem.inviteCode}.png"
            val file = File(externalFilesDir, fileName)

            // This dialog never writes the file; when it is absent, the throw sends control to the
            // FileNotFoundException branch, which logs and shows a toast.
            if (!file.exists()) {
                throw FileNotFoundException("QR file not found")
            }

            // 获取带权限的 Uri
            val authority = "${imageView.context.packageName}.fileprovider"
            // getUriForFile throws IllegalArgumentException when the file is not under a path
            // configured for this authority; the matching catch below handles it.
            val uri = FileProvider.getUriForFile(imageView.context, authority, file)

            imageView.context.grantUriPermission(
                imageView.context.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            // 使用Picasso加载
            Picasso.get()
                .load(uri)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerInside()
                .error(R.mipmap.share_app_cover_default_qrcode) // 默认二维码
                .into(imageView, object : Callback {
                    // Only logs; the image view already shows the loaded QR.
                    override fun onSuccess() {
                        ElretoLog.d( "成功加载邀请码图片")
                    }

                    // By the time Picasso calls this, it has set the error drawable, so the user
                    // sees the default QR plus a failure toast.
                    override fun onError(e: Exception) {
                        handleImageError(imageView.context, e)
                    }
                })

        } catch (e: SecurityException) {
            // All four catch branches do the same thing: they log and show a toast. None of them
            // rethrows, so setup goes on with the button wiring below.
            handleImageError(imageView.context, e)
        } catch (e: IllegalArgumentException) {
            handleImageError(imageView.context, e)
        } catch (e: FileNotFoundException) {
            handleImageError(imageView.context, e)
        } catch (e: Exception) {
            handleImageError(imageView.context, e)
        }

        qrCodeImageView = imageView

        findViewById<ImageView>(R.id.dialog_share_app_close)?.setOnClickListener {
            dismiss()
            onCancelTips()
        }
        // Builds the invite URL. A non-empty inviteUrl is used as is. Otherwise, a user with uid >
        // 0 and a non-empty code gets query parameters, for example uid 42 and code AB12 give
        // share.php?u=42&c=AB12, and that code replaces the one from customItem. In every other
        // case the bare base URL is used.
        findViewById<ShapeTextView>(R.id.dialog_share_app_goto_save)?.setOnClickListener {
            try {
                var url = "https://www.app-host.example/share.php"
                var code = customItem.inviteCode
                if (customItem.inviteUrl.length > 0) {
                    url = customItem.inviteUrl
                } else {
                    val piece = DiscuzAPI.getElretoUserInfo()
                    if (null != piece && piece.uid > 0) {
                        if (!piece.inviteCode.isNullOrEmpty()) {
                            url = "$url?u=${piece.uid}&c=${piece.inviteCode}"
                            code = piece.inviteCode
                        }
                    }
                }
                val mContext = it.context
                // 保存图片
                if (Build.VERSION.SDK_INT <= 29) {
                    // On API 29 and below, a missing write permission only leads to the settings
                    // prompt: nothing is saved or shared, yet the dialog still closes below. API
                    // 30 and up saves without any check.
                    if (ContextCompat.checkSelfPermission(it.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestMissingPermissions()
                    } else {
                        ImageSaveHelper.saveImageToGallery(mContext, qrCodeImageView)
                        // 分享图片
                        AppUtil.shareAppImage(mContext, "https://www.app-host.example/static/image/task/share_app_cover.png", url, code)
                    }
                } else {
                    ImageSaveHelper.saveImageToGallery(mContext, qrCodeImageView)
                    // 分享图片
                    AppUtil.shareAppImage(mContext, "https://www.app-host.example/static/image/task/share_app_cover.png", url, code)
                }
                // Reached from both branches; it is skipped only when something above throws.
                dismiss()
            } catch (e: Exception) {
                // A failure is only logged, and the dialog stays open because dismiss was skipped.
                ElretoLog.d(TAG, e.message)
            }
        }
        // Copies the formatted subtitle string, not the bare code, then confirms with an
        // InfoTipDialog.
        findViewById<ShapeTextView>(R.id.dialog_share_app_goto_copy)?.setOnClickListener {
            try {
                val cmb = it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("share_invite_code", it.context.getString(R.string.share_app_dialog_my_qrcode_text, customItem.inviteCode))
                cmb.setPrimaryClip(clip)
                InfoTipDialog(it.context, it.context.getString(R.string.share_app_dialog_copy_text, customItem.inviteCode), 3).show()
            } catch (e: Exception) {
                ElretoLog.d(TAG, e.message)
            }
            // Outside the try, so the dialog closes even when copying failed.
            dismiss()
        }
        findViewById<ShapeTextView>(R.id.dialog_share_app_goto_share)?.also {
            // A non-empty ensureTitle replaces the button label from the layout.
            if (customItem.ensureTitle.length > 0) it.text = customItem.ensureTitle
            // Uses the same URL and code logic as the save handler. The three listeners below
            // capture url, code, title and desc as they are at the time of this tap.
            it.setOnClickListener {
                try {
                    var url = "https://www.app-host.example/share.php"
                    var code = customItem.inviteCode
                    if (customItem.inviteUrl.length > 0) {
                        url = customItem.inviteUrl
                    } else {
                        val piece = DiscuzAPI.getElretoUserInfo()
                        if (null != piece && piece.uid > 0) {
                            if (!piece.inviteCode.isNullOrEmpty()) {
                                url = "$url?u=${piece.uid}&c=${piece.inviteCode}"
                                code = piece.inviteCode
                            }
                        }
                    }

                    // 分享文案
                    val title = it.context.getString(R.string.share_dialog_invite_title)
                    val desc = it.context.getString(R.string.share_dialog_invite_desc)
                    val mDialog = ShareCustomDialog(it.context)
                    with(mDialog) {
                        // 微信分享列表
                        setWXFriendListener {
                            // The friend and timeline listeners make the same shareWebPageToWX
                            // call; only the last argument differs, 0 here and 1 in the timeline
                            // listener.
                            val mApi = WXAPIFactory.createWXAPI(it.context, "YOUR_WX_APP_ID", false)
                            CommonThread.runOnUiThread {
                                // 分享超链接
                                WXShareUtil.shareWebPageToWX(
                                    it.context,
                                    mApi,
                                    Uri.parse(url),
                                    Uri.parse("https://www.app-host.example/static/image/task/share_app_cover.png"),
                                    title,
                                    desc,
                                    0
                                )
                            }
                        }
                        // Puts a labelled copy of desc on the clipboard and tells the user to
                        // paste it by hand, then shares the same web page with the last argument
                        // set to 1.
                        setWXTimelineListener {
                            // 复制文本内容
                            val cmb = it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val textBody = "预设文案：$desc"
                            val clip = ClipData.newPlainText("share_content", textBody)
                            cmb.setPrimaryClip(clip)
                            Toast.makeText(it.context, "内容已复制，请手动粘贴到朋友圈", Toast.LENGTH_LONG).show()
                            val mApi = WXAPIFactory.createWXAPI(it.context, "YOUR_WX_APP_ID", false)
                            CommonThread.runOnUiThread {
                                // 分享超链接
                                WXShareUtil.shareWebPageToWX(it.context,
                                    mApi,
                                    Uri.parse(url),
                                    Uri.parse("https://www.app-host.example/static/image/task/share_app_cover.png"),
                                    title,
                                    desc,
                                    1
                                )
                            }
                        }
                        setSystemShareListener {
                            // 复制(剪切板)
                            val cmb = it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("share_content", "$title$desc")
                            cmb.setPrimaryClip(clip)
                            Toast.makeText(it.context, "内容已复制，请手动粘贴", Toast.LENGTH_LONG).show()
                            val groupText = StringBuilder()
                            groupText.append(title).append("\n").append(desc).append("\n").append(url)
                            CommonThread.runOnUiThread {
                                AppUtil.shareAppImage(it.context, "https://www.app-host.example/static/image/task/share_app_cover.png", url, code, groupText.toString(), title)
                            }
                        }
                        // Shows the second dialog; this one is dismissed just below while that one
                        // stays on screen.
                        show()
                    }
                } catch (e: Exception) {
                    ElretoLog.e(TAG, e.message)
                }
                // Both calls sit after the try/catch, so the agree listener runs and this dialog
                // closes even if the share dialog failed to open.
                onConfirmAction()
                dismiss()
            }
        }
    }

    private fun onCancelTips() {
        disagreeListener?.run()
    }

    private fun onConfirmAction() {
        agreeListener?.run()
    }

    /**
     * Returns this so it can be chained with setDisagreeListener. A new call replaces the previous
     * listener, and null clears it.
     */
    fun setAgreeListener(agreeListener: Runnable?): ShareAppDialog {
        this.agreeListener = agreeListener
        return this
    }

    fun setDisagreeListener(disagreeListener: Runnable?): ShareAppDialog {
        this.disagreeListener = disagreeListener
        return this
    }

    /**
     * Window attributes are changed after super.show(). Zero decor padding with MATCH_PARENT width
     * makes the dialog span the screen, centered, with height following its content. When
     * attributes is null, only the padding and gravity changes apply.
     */
    override fun show() {
        super.show()
        window?.run {
            decorView.setPadding(0, 0, 0, 0)
            setGravity(Gravity.CENTER)
            val lp = attributes ?: return
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = lp
        }
    }

    /**
     * Renders clickableText as HTML in legacy mode; the SpannableString round trip before parsing
     * leaves the text unchanged.
     */
    private fun initClickableTextView(clickableText: String) {
        if (clickableText.isEmpty()) return
        val clikeText = findViewById<TextView>(R.id.dialogClickableText)
        val spannableString = SpannableString.valueOf(clickableText)
        val spannedHtml = Html.fromHtml(spannableString.toString(), Html.FROM_HTML_MODE_LEGACY)
        val sp = SpannableString.valueOf(spannedHtml)
        clikeText.text = sp
        // On ACTION_UP, the touch point is turned into a text offset by subtracting padding and
        // adding scroll. For example, x=120 with totalPaddingLeft=20 and scrollX=0 gives 100. A
        // URLSpan at that offset opens WebViewActivity instead of the default link handling.
        clikeText.movementMethod = object : LinkMovementMethod() {
            override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
                val context = widget?.context ?: this@ShareAppDialog.context
                var isHandled = false
                if (event?.action == MotionEvent.ACTION_UP) {
                    val x = event.x.toInt() - (widget?.totalPaddingLeft ?: 0) + (widget?.scrollX ?: 0)
                    val y = event.y.toInt() - (widget?.totalPaddingTop ?: 0) + (widget?.scrollY ?: 0)
                    val layout = widget?.layout
                    val line: Int? = layout?.getLineForVertical(y)
                    val off = layout?.getOffsetForHorizontal(line ?: 0, x.toFloat())
                    // A zero-width query returns every URLSpan covering the touched offset; when
                    // spans overlap, only the first one is used.
                    val links = buffer?.getSpans(off ?: 0, off ?: 0, URLSpan::class.java)
                    if (buffer != null && links != null && links.isNotEmpty()) {
                        val url = links[0].url
                        val urlStart = buffer.getSpanStart(links[0])
                        val urlEnd = buffer.getSpanEnd(links[0])
                        // The link's visible text becomes the web page title.
                        val title = TextUtils.substring(buffer, urlStart, urlEnd)
                        val intent = Intent(context, WebViewActivity::class.java).apply {
                            putExtra("target_url", url)
                            putExtra("javascript_enabled_status", true)
                            putExtra("target_title", title)
                        }
                        this@ShareAppDialog.context.startActivity(intent)
                        isHandled = true
                    }
                }
                // Touches that did not hit a link, and all other actions, fall back to
                // LinkMovementMethod.
                return isHandled || super.onTouchEvent(widget, buffer, event)
            }
        }
    }

    /**
     * Collects the storage permissions that are not granted and prompts only when at least one is
     * missing.
     */
    private fun requestMissingPermissions() {
        val missingPermissions = requiredPermissions.filterNot {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (missingPermissions.isNotEmpty()) {
            guideToEnablePermission(missingPermissions.toTypedArray())
        }
    }

    /**
     * Both storage permissions map to one label, added once because the loop breaks on the first
     * match. The message then reads "请在系统设置中开启 存储 权限"; without a match, the name and its spaces
     * are left out.
     */
    private fun guideToEnablePermission(missingPermissions: Array<String>) {
        val permissionNames = mutableListOf<String>()
        var isNecessaryPermission = false
        for (permission in missingPermissions) {
            if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE || permission == Manifest.permission.READ_EXTERNAL_STORAGE) {
                isNecessaryPermission = true
                break
            }
        }
        if (isNecessaryPermission) {
            permissionNames.add("存储")
        }

        val stringBuilder = StringBuilder("请在系统设置中开启")
        if (permissionNames.size >= 1) {
            stringBuilder.append(" ").append(permissionNames.joinToString("、")).append(" ")
        }
        stringBuilder.append("权限")

        AlertDialog.Builder(context).apply {
            setTitle("需要权限授权")
            setMessage(stringBuilder.toString())
            setPositiveButton("去设置") { _, _ ->
                openSystemSettings()
            }
            setNegativeButton("取消", null)
        }.show()
    }

    /**
     * Opens this app's details page in system settings. FLAG_ACTIVITY_NEW_TASK lets the start work
     * from a non-Activity context, and NO_HISTORY keeps the settings page off the back stack once
     * the user leaves it.
     */
    private fun openSystemSettings() {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
        }.also {
            context.startActivity(it)
        }
    }

    /**
     * Logs under the tag QRCodeLoad and posts the toast to the UI thread, so callers on any thread
     * can use it.
     */
    private fun handleImageError(context: Context, e: Exception?) {
        ElretoLog.e("QRCodeLoad", "Error: ${e?.message}", e)
        CommonThread.runOnUiThread {
            Toast.makeText(context, "加载邀请二维码图片失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A mutable holder for the dialog's texts and invite data; an empty string means the dialog
     * keeps its default behaviour for that field.
     */
    class ShareAppItem {
        var title: String = "分享快乐短剧"
        var subTitle: String = ""
        var clickableText: String = ""
        var detailText: String = ""
        var cancelTitle: String = ""
        var ensureTitle: String = ""
        /**
         * When empty, onCreate fills it from the signed-in user's info before building the QR file
         * name.
         */
        var inviteCode: String = ""
        /**
         * When non-empty, it is used as the share URL as is. The user-info lookup is then skipped,
         * and the code from this item stays in use.
         */
        var inviteUrl: String = ""
        var inviterUid: Int = 0
    }
}
