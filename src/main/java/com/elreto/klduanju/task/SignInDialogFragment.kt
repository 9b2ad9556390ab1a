/*
 * Shows a daily sign-in dialog, in normal or full-screen form, that lists each day's reward in a
 * four-column grid and lets the user sign in for the next day. newInstance stores the mode and the
 * extra-reward count in the arguments, and onCreate restores them and sets the style before
 * super.onCreate. onCreateDialog then sizes the window, and onCreateView inflates the matching
 * layout. Progress, rewards and sign-in results all come from SignInManager. After a sign-in, the
 * adapter receives fresh lists and updateSignInButton rewrites the texts, which may replace the
 * button's click handler. currRewardCount carries the latest reward into that refresh.
 */
package com.elreto.klduanju.task

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.R
import com.elreto.klduanju.uikit.GridMarginDecoration
import com.elreto.klduanju.views.RewardMoreDialog
import com.elreto.klduanju.views.RewardTipDialog

class SignInDialogFragment : DialogFragment() {

    private var signInListener: OnSignInListener? = null
    private lateinit var signInManager: SignInManager
    private lateinit var signinProgressView: TextView
    private lateinit var signInButton: Button
    private lateinit var rewardTopTextView: TextView

    private var isFullScreen: Boolean = false
    /**
     * Used when the arguments lack the key. It is shown on the button label and passed to
     * RewardMoreDialog as the extra amount.
     */
    private var maxNextRewardCount = 388

    /**
     * Holds -1 until a sign-in in this dialog returns a positive reward. updateSignInButton uses
     * it to choose between the "reward received" text and the "already signed" text.
     */
    private var currRewardCount = -1

    // 定义接口
    interface OnSignInListener {
        fun onSignIn()
        fun onWatchVideoForRewards()
    }

    companion object {
        const val DIALOG_FULL_SCREEN = "dialog_full_screen"
        const val MAX_NEXT_REWARD_COUNT = "max_next_reward_count"

        /**
         * The style must be set before the dialog is created, so it is chosen here at
         * construction. The two fields are assigned directly here; onCreate reads them back
         * from the arguments bundle when the system recreates the dialog.
         */
        fun newInstance(isFullScreen: Boolean, maxNextRewardCount: Int): SignInDialogFragment {
            val args = Bundle().apply {
                putBoolean(DIALOG_FULL_SCREEN, isFullScreen)
                putInt(MAX_NEXT_REWARD_COUNT, maxNextRewardCount)
            }
            return SignInDialogFragment().apply {
                arguments = args
                this.isFullScreen = isFullScreen
                this.maxNextRewardCount = maxNextRewardCount
                if (isFullScreen) {
                    setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
                } else {
                    setStyle(STYLE_NORMAL, R.style.TransparentDialogStyle)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must match the style chosen in onCreate from the same flag, so both read
        // isFullScreen after it is restored from the arguments.
        val layoutId = if (isFullScreen) {
            R.layout.task_fragment_sign_in_dialog_fullscreen
        } else {
            R.layout.task_fragment_sign_in_dialog_normal
        }
        val view = inflater.inflate(layoutId, container, false)

        val closeButton = view.findViewById<ImageView>(R.id.sign_in_dialog_close_btn)
        closeButton.setOnClickListener {
            dismiss()
        }
        rewardTopTextView = view.findViewById(R.id.sign_in_reward_top_text)
        signinProgressView = view.findViewById(R.id.sign_in_day_progress_text)

        // signInManager is lateinit and is first assigned here, so updateSignInButton and the
        // adapter setup must run after this line.
        signInManager = SignInManager.getInstance(requireContext())
        val recyclerView = view.findViewById<RecyclerView>(R.id.sign_in_recycler_view)

        signInButton = view.findViewById(R.id.sign_in_button)

        // 设置RecyclerView
        val adapter = SignInStatusAdapter(context, signInManager.getRewards(), signInManager.getSignInStatus())
        // Each reward fills one cell. For example, seven rewards give a row of four and a row of
        // three.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        val verticalMargin = resources.getDimensionPixelSize(R.dimen.grid_item_vertical_margin)
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.grid_item_horizontal_margin)
        recyclerView.addItemDecoration(GridMarginDecoration(verticalMargin, horizontalMargin))
        recyclerView.adapter = adapter

        signInButton.setOnClickListener {
            val currentDay = signInManager.getCurrentDay()
            // currentDay counts the days already taken. Once it reaches the number of rewards, for
            // example 7 of 7, a click does nothing.
            if (currentDay < signInManager.getRewards().size) {
                val result = signInManager.signIn()
                // A positive result is the reward granted. It is kept in currRewardCount so the
                // refresh below can show it in the top text.
                if (result > 0) {
                    currRewardCount = result
                    RewardTipDialog(requireContext(), "恭喜获得", currRewardCount)
                        .show()
                    adapter.updateData(signInManager.getRewards(), signInManager.getSignInStatus())
                    updateSignInButton(signInButton, adapter)
                } else if (result == 0) {
                    if (signInManager.todayIsSigned()) {
                        // 刷新一次
                        currRewardCount = -1
                        adapter.updateData(signInManager.getRewards(), signInManager.getSignInStatus())
                        updateSignInButton(signInButton, adapter)
                    }
                }
            }
        }

        // 初始更新签到按钮与文本
        updateSignInButton(signInButton, adapter)

        // 在视图创建时设置背景色为透明
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return view
    }

    /**
     * The arguments are read before super.onCreate because setStyle only applies if called before
     * the dialog is built. The current field values serve as defaults for missing keys.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        arguments?.let {
            isFullScreen = it.getBoolean(DIALOG_FULL_SCREEN, isFullScreen)
            maxNextRewardCount = it.getInt(MAX_NEXT_REWARD_COUNT, maxNextRewardCount)
            setStyle(STYLE_NORMAL, if (isFullScreen) R.style.FullScreenDialogStyle else R.style.TransparentDialogStyle)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Only the full-screen mode stretches the window to MATCH_PARENT in both directions. The
     * transparent mode keeps the size its style gives.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 全屏时让对话框铺满窗口
        val dialog = super.onCreateDialog(savedInstanceState)
        if (isFullScreen) {
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }

    fun setSignInListener(listener: OnSignInListener) {
        this.signInListener = listener
    }

    /**
     * Picks one of three states: not yet signed today, signed in during this dialog
     * (currRewardCount set), or signed earlier or already refreshed.
     */
    private fun updateSignInButton(signInButton: Button, adapter: SignInStatusAdapter) {
        val currentDay = signInManager.getCurrentDay()
        // A negative currentDay matches neither branch, so the progress text keeps its layout
        // default.
        if (currentDay > 0) {
            signinProgressView.text = getString(R.string.signin_dialog_progress_text, currentDay, signInManager.getMaxSignedDayNum())
        } else if (currentDay == 0) {
            signinProgressView.text = getString(R.string.signin_dialog_progress_start_text, signInManager.getMaxSignedDayNum())
        }

        // This branch keeps the sign-in click handler set in onCreateView. With currentDay 2, the
        // label asks for day 3.
        if (currentDay < signInManager.getRewards().size && !signInManager.todayIsSigned()) {
            // 今天未签到
            rewardTopTextView.text = getString(R.string.signin_dialog_top_text_tip)
            signInButton.text = getString(R.string.signin_dialog_more_text_sign, currentDay + 1)
        } else if (currRewardCount != -1) {
            // 今天已经签到
            rewardTopTextView.text = getString(R.string.signin_dialog_top_text_reward, currRewardCount)
            signInButton.text = getString(R.string.signin_dialog_more_text_reward, maxNextRewardCount)
            // This replaces the sign-in handler, so after this point clicks open the extra-reward
            // dialog instead of signing in, until the view is created again.
            signInButton.setOnClickListener {
                RewardMoreDialog(requireContext(),"再看一个视频额外获得", null, null,   maxNextRewardCount, taskInfo = null)
                    .show()
            }

        } else {
            // 今天签到后刷新过UI
            rewardTopTextView.text = getString(R.string.signin_dialog_top_text_has_signed)
            signInButton.text = getString(R.string.signin_dialog_more_text_reward, maxNextRewardCount)
            signInButton.setOnClickListener {
                RewardMoreDialog(requireContext(),"再看一个视频额外获得", null, null,   maxNextRewardCount, taskInfo = null)
                    .show()
            }
        }
    }

    /**
     * Binds one grid cell per reward. signInStatus must be at least as long as rewards, or binding
     * reads past its end.
     */
    class SignInStatusAdapter(
        private val context: Context?,
        private var rewards: List<Int>,
        private var signInStatus: List<Boolean>
    ) : RecyclerView.Adapter<SignInStatusAdapter.ViewHolder>() {

        /**
         * Swaps in the new lists and redraws every cell, since the changed positions are not
         * tracked.
         */
        fun updateData(newRewards: List<Int>, newSignInStatus: List<Boolean>) {
            rewards = newRewards
            signInStatus = newSignInStatus
            notifyDataSetChanged() // 通知适配器数据已改变
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.task_item_sign_in_status_vertical, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Positions are zero-based while days start at one, so position 0 is shown as day 1.
            val day = position + 1
            val reward = rewards[position]
            val isSignedIn = signInStatus[position]
            holder.bind(day, reward, isSignedIn)
        }

        override fun getItemCount() = rewards.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val dayTextView: TextView = itemView.findViewById(R.id.day_text_view)
            private val rewardTextView: TextView = itemView.findViewById(R.id.reward_text_view)
            private val signInIndicator: ImageView = itemView.findViewById(R.id.sign_in_indicator)

            fun bind(day: Int, reward: Int, isSignedIn: Boolean) {
                // When the adapter was created without a context, fixed English text is used in
                // place of string resources.
                dayTextView.text = context?.getString(R.string.signin_day_title, day) ?: "Day $day"

                // 更新金币数量或已领取文本
                if (isSignedIn) {
                    rewardTextView.text = context?.getString(R.string.signin_dialog_item_signed_text) ?: "SignedIn"
                } else {
                    rewardTextView.text = context?.getString(R.string.signin_day_reward_coin_count, reward) ?: reward.toString()
                }

                // The icon follows the same signed flag as the reward text, so the two always
                // agree for a cell.
                val indicatorResId = if (isSignedIn) R.drawable.elreto_signed_in_dialog else R.drawable.elreto_no_signed_in
                signInIndicator.setImageResource(indicatorResId)

            }
        }
    }

}
