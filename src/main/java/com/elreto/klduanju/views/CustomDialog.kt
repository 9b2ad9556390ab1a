/*
 * Builds a confirm/cancel dialog from a CustomItem of texts, using a bottom-dialog style and an
 * optional ad slot. onCreate fills the title, subtitle, clickable text and detail text, hiding the
 * subtitle and detail views when they are empty. It wires the cancel and confirm buttons to
 * dismiss first and then run the disagree or agree listener. show() then forces full width,
 * content height and the requested gravity. The ad loaders put a banner or feed ad into
 * dialogAdContainer when a codeId was given and hide it otherwise; called before the dialog is
 * created, they make adContainer throw.
 */
package com.elreto.klduanju.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import com.elreto.klduanju.R
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.CsjAdBannerUtil
import com.elreto.klduanju.utils.CsjAdFeedUtil2
import com.hjq.shape.view.ShapeTextView

open class CustomDialog(context: Context, item: CustomItem, gravity: Int = Gravity.CENTER,
                        private val codeId: String? = null) : Dialog(context, R.style.media_BottomDialog) {

    private var agreeListener: Runnable? = null
    private var disagreeListener: Runnable? = null
    private var customItem: CustomItem = item
    private var dialogGravity: Int = gravity
    private var bannerAdTargetWidth: Int = 300
    private var bannerAdTargetHeight: Int = 250
    /**
     * These are the feed defaults, kept when loadFeedAd gets null or a rejected size.
     */
    private var feedAdTargetWidth: Int = 375
    private var feedAdTargetHeight: Int = 500

    /**
     * Resolved on first use and then cached. Before the content view exists the lookup returns
     * null and this throws rather than caching nothing.
     */
    private val adContainer by lazy {
        findViewById<FrameLayout>(R.id.dialogAdContainer) ?: throw IllegalArgumentException("dialogAdContainer not found in layout")
    }

    class CustomItem {
        var title: String = ""
        var subTitle: String = "" // 副标题
        var clickableText: String = "" // 可点击的文本
        var detailText: String = "" // 详细文本
        var cancelTitle: String = "取消"
        var ensureTitle: String = "确认"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.common_dialog_custom)
        // Outside touches do not close the dialog, so it closes through the buttons or back.
        setCanceledOnTouchOutside(false)

        // Initialize views
        val titleTextView = findViewById<TextView>(R.id.dialogCustomTitle)
        titleTextView.text = customItem.title
        // The empty listener makes the title clickable, so taps on it are consumed and do nothing.
        titleTextView.setOnClickListener{}

        val subTitleTextView = findViewById<TextView>(R.id.dialogSubTitle)
        subTitleTextView.text = customItem.subTitle
        if (subTitleTextView.text.isNullOrEmpty()) {
            subTitleTextView.visibility = View.GONE
        }

        val clickableTextView = findViewById<TextView>(R.id.dialogClickableText)
        AppUtil.initClickableTextView(context, clickableTextView, customItem.clickableText)

        val detailTextView = findViewById<TextView>(R.id.dialogDetailText)
        detailTextView.text = customItem.detailText
        if (detailTextView.text.isNullOrEmpty()) {
            detailTextView.visibility = View.GONE
        }

        // The safe call lets a layout without this button still build the rest of the dialog.
        val cancelTextView = findViewById<ShapeTextView>(R.id.dialogCustomCancel)
        cancelTextView?.let {
            it.text = customItem.cancelTitle
            it.setOnClickListener {
                dismiss()
                onCancelTips()
            }
        }

        val confirmTextView = findViewById<ShapeTextView>(R.id.dialogCustomEnsure)
        confirmTextView?.let {
            it.text = customItem.ensureTitle
            it.setOnClickListener {
                // The listener runs with the dialog already dismissed.
                dismiss()
                onConfirmAction()
            }
        }
    }

    private fun onCancelTips() {
        disagreeListener?.run()
    }

    private fun onConfirmAction() {
        agreeListener?.run()
    }

    fun setAgreeListener(runnable: Runnable?): CustomDialog {
        agreeListener = runnable
        return this
    }

    fun setDisagreeListener(runnable: Runnable?): CustomDialog {
        disagreeListener = runnable
        return this
    }

    override fun show() {
        // Runs after super.show(), by which point onCreate has run and the window and its
        // attributes exist.
        super.show()

        window?.let { window ->
            window.decorView.setPadding(0, 0, 0, 0)
            window.setGravity(dialogGravity)
            val layoutParams = window.attributes
            layoutParams?.let {
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.attributes = it
            }
        }
    }

    /**
     * 加载 Banner 广告的方法
     */
    fun loadBannerAd() {
        codeId?.let {
            CsjAdBannerUtil.load(context, adContainer, it, bannerAdTargetWidth, bannerAdTargetHeight)
        } ?: run {
            adContainer.visibility = View.GONE
        }
    }

    /**
     * 加载 Feed 广告的方法
     */
    fun loadFeedAd(targetWidth: Int?, targetHeight: Int?) {
        // For example, loadFeedAd(320, 0) keeps width 375 because 320 is below 375, but takes
        // height 0 since any non-negative height is accepted. loadFeedAd(null, -1) keeps 375×500.
        var adWidth = feedAdTargetWidth
        var adHeight = feedAdTargetHeight
        if (targetWidth != null) {
            if (targetWidth >= 375) {
                adWidth = targetWidth
            }
        }
        if (targetHeight != null) {
            if (targetHeight >= 0) {
                adHeight = targetHeight
            }
        }
        codeId?.let {
            CsjAdFeedUtil2.inflateAdView(adContainer, it, adWidth, adHeight)
        } ?: run {
            adContainer.visibility = View.GONE
        }
    }
}
