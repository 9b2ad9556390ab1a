/*
 * Shows a reward dialog with the current reward count and a larger next reward, and its button
 * opens RewardVideoActivity with that next reward and then closes the dialog. The three fields are
 * set directly by newInstance and also copied into the arguments bundle, which onCreateDialog and
 * onCreateView read back. The style chosen in newInstance picks the dialog theme, and onCreateView
 * picks the layout from the same isFullScreen flag. Closing only dismisses the dialog.
 */
package com.elreto.klduanju.task

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.elreto.klduanju.R
import com.elreto.klduanju.ad.RewardVideoActivity

class WatchAdsDialogFragment : DialogFragment() {
    private var isFullScreen = true
    /**
     * These defaults stay in effect only when the fragment has no arguments, for example when it
     * is built with its constructor instead of newInstance.
     */
    private var currRewardCount = 88
    private var maxNextRewardCount = 388

    companion object {
        const val DIALOG_FULL_SCREEN = "dialog_full_screen"
        const val CURR_REWARD_COUNT = "curr_reward_count"
        const val MAX_NEXT_REWARD_COUNT = "max_next_reward_count"

        /**
         * Each value goes both into the arguments bundle and into the matching field. The
         * lifecycle methods read from the bundle when there is one, so it takes over from the
         * fields.
         */
        fun newInstance(
            isFullScreen: Boolean,
            currRewardCount: Int,
            maxNextRewardCount: Int
        ): WatchAdsDialogFragment {
            val fragment = WatchAdsDialogFragment()
            val args = Bundle()
            args.putBoolean(DIALOG_FULL_SCREEN, isFullScreen)
            args.putInt(CURR_REWARD_COUNT, currRewardCount)
            args.putInt(MAX_NEXT_REWARD_COUNT, maxNextRewardCount)

            fragment.arguments = args
            fragment.isFullScreen = isFullScreen
            fragment.currRewardCount = currRewardCount
            fragment.maxNextRewardCount = maxNextRewardCount

            // setStyle runs before the fragment is shown, so the chosen theme is in place when the
            // dialog is created.
            if (isFullScreen) {
                fragment.setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
            } else {
                fragment.setStyle(STYLE_NORMAL, R.style.TransparentDialogStyle)
            }

            return fragment
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val bundle = arguments
        // With a bundle present, all three fields are replaced, and a missing key reads as false
        // or 0 rather than keeping the field default.
        if (bundle != null) {
            isFullScreen = bundle.getBoolean(DIALOG_FULL_SCREEN)
            currRewardCount = bundle.getInt(CURR_REWARD_COUNT)
            maxNextRewardCount = bundle.getInt(MAX_NEXT_REWARD_COUNT)
        }

        val layoutResId = if (isFullScreen) {
            R.layout.task_watch_ads_dialog_fragment_fullscreen
        } else {
            R.layout.task_watch_ads_dialog_fragment_normal
        }
        val view = inflater.inflate(layoutResId, container, false)

        val closeBtn: ImageView = view.findViewById(R.id.watch_ads_close_btn)
        closeBtn.setOnClickListener {
            dismiss()
        }

        val rewardTextView: TextView = view.findViewById(R.id.watch_ads_reward_text)
        // The formatted string goes through formatRewardTopText, which styles it by fixed
        // character positions, so the string resource and the number must together produce the
        // expected layout of characters.
        val rewardTopText = getString(R.string.watch_ads_reward_dialog_top_text, formatNumber(currRewardCount))
        rewardTextView.text = formatRewardTopText(rewardTopText)

        val baseTextView: TextView = view.findViewById(R.id.watch_ads_base_text)
        baseTextView.text = getString(R.string.watch_ads_reward_dialog_base_text, formatNumber(currRewardCount))

        val moreTextView: TextView = view.findViewById(R.id.watch_ads_more_text)
        moreTextView.text = getString(R.string.watch_ads_reward_dialog_more_text, formatNumber(maxNextRewardCount))

        val button: Button = view.findViewById(R.id.watch_ads_btn)
        button.text = getString(R.string.watch_ads_reward_dialog_btn_text, formatNumber(maxNextRewardCount))
        button.setOnClickListener {
            // The video screen gets task id 0, the next reward count (not the current one) and a
            // fixed reward name.
            val intent = Intent(context, RewardVideoActivity::class.java).apply {
                putExtra("reward_video_related_task_id", 0)
                putExtra("task_reward_count", maxNextRewardCount)
                putExtra("task_reward_name", "金币")
            }
            startActivity(intent)
            // The dialog closes right after the video activity is launched, so returning from the
            // video does not show it again.
            dismiss()
        }

        // 设置对话框背景为透明
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        return view
    }

    /**
     * onCreateDialog runs before onCreateView, so isFullScreen is read from arguments here as
     * well, falling back to the field when there are no arguments.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // getBoolean is given the field as its default, so the flag changes only if the bundle
        // actually holds the key.
        isFullScreen = arguments?.getBoolean(DIALOG_FULL_SCREEN, isFullScreen) ?: isFullScreen

        // Only the full-screen case forces a MATCH_PARENT window, while the normal case keeps the
        // size given by its theme.
        if (isFullScreen) {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        return dialog
    }

    /**
     * Splits the text into three styled ranges: white, then gold and 1.3 times larger, then white.
     * For a 10-character string, indices 0–4 are white, 4–8 are gold and enlarged, and 8–10 are
     * white. The text must have at least 6 characters so that the middle range's start does not
     * pass its end.
     */
    private fun formatRewardTopText(topRewardText: String): SpannableString {
        val spannableString = SpannableString(topRewardText)

        // 设置前 4 个字符的颜色
        spannableString.setSpan(
            ForegroundColorSpan(requireContext().getColor(R.color.white)),
            0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // 设置中间奖励部分的颜色和放大
        spannableString.setSpan(
            ForegroundColorSpan(requireContext().getColor(R.color.golden_coin_text)),
            4, topRewardText.length-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            RelativeSizeSpan(1.3f),
            4, topRewardText.length-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // 设置末尾 2 个字符的颜色
        spannableString.setSpan(
            ForegroundColorSpan(requireContext().getColor(R.color.white)),
            topRewardText.length-2, topRewardText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return spannableString
    }

    /**
     * Plain toString with no digit grouping, so 1000 becomes "1000".
     */
    private fun formatNumber(number: Int): String {
        return number.toString()
    }

}
