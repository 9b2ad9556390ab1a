/*
 * Shows a centered dialog after a treasure box is opened, and fills its texts and images from the
 * box counts passed to the constructor. The constructor only copies its five arguments into
 * private fields. onCreate then reads them once to choose between the reward-ready look and the
 * closed-box look. In the ready state the current reward and the progress are shown and the
 * more-reward button is made active; when no reward is ready and the last box has been reached,
 * that button is removed. Pressing the button while currBoxNumber is at most maxBoxNumber opens
 * RewardVideoActivity with moreRewardCount and closes the dialog.
 */
package com.elreto.klduanju.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.elreto.klduanju.R
import com.elreto.klduanju.ad.RewardVideoActivity

class OpenTreasureDialog(
    context: Context,
    currBoxNumber: Int,
    currRewardCount: Int,
    maxBoxNumber: Int,
    moreRewardCount: Int,
    isRewardReady: Boolean,
) : Dialog(context) {

    /**
     * Current and last box numbers; a currBoxNumber equal to maxBoxNumber is treated as the
     * finished state in onCreate.
     */
    private val currBoxNumber: Int
    private val maxBoxNumber: Int
    /**
     * Picks which of the two looks onCreate builds; it is read nowhere else in this class.
     */
    private val isRewardReady: Boolean
    //金币奖励数,领取当前宝箱奖励的时候会增加金币,显示用
    private val currRewardCount: Int

    //继续领取的奖励数,例如当前领取3金币,继续领取6金币,那么moreRewardCount就是6
    private val moreRewardCount: Int

    init {
        this.currBoxNumber = currBoxNumber
        this.currRewardCount = currRewardCount
        this.maxBoxNumber = maxBoxNumber
        this.moreRewardCount = moreRewardCount
        this.isRewardReady = isRewardReady
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_open_treasure_dialog)

        // Stretches the dialog to the screen width, while its height follows the layout content.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window?.setGravity(Gravity.CENTER)

        val title: ImageView = findViewById(R.id.dialog_background_image)
        val topText: TextView = findViewById(R.id.open_treasure_dialog_top_view)
        val reward: TextView = findViewById(R.id.open_treasure_dialog_current_reward_view)
        val progress: TextView = findViewById(R.id.open_treasure_progress_text)
        val closeButton: ImageView = findViewById(R.id.elreto_open_reward_close_btn)
        val moreRewardButton: Button = findViewById(R.id.button_claim_reward)
        // The label is formatted with moreRewardCount, so it shows the same amount that the click
        // handler sends to the video screen.
        moreRewardButton.setText(
            getContext().getString(
                R.string.open_treasure_dialog_reward_more_text, moreRewardCount
            )
        )
        moreRewardButton.setOnClickListener(View.OnClickListener {
            // The click goes through for every box up to and including the last one; past
            // maxBoxNumber it does nothing and the dialog stays open.
            if (currBoxNumber <= maxBoxNumber) {
                val intent = Intent(context, RewardVideoActivity::class.java)
                // Task id 0 and the reward amount travel as intent extras, so these keys have to
                // match the ones the receiving activity reads.
                intent.putExtra("reward_video_related_task_id", 0)
                intent.putExtra("task_reward_count", moreRewardCount)
                context.startActivity(intent)
                // 关闭弹窗
                dismiss()
            }
        })
        if (isRewardReady) {
            // Example with maxBoxNumber 5: boxes 1 to 4 get the normal heading and box 5 gets the
            // finished heading, while 0 or any value above 5 leaves topText unchanged.
            if ((1 <= currBoxNumber) && (currBoxNumber < maxBoxNumber)) {
                topText.setText(getContext().getString(R.string.open_treasure_dialog_top_text))
            } else if (currBoxNumber == maxBoxNumber) {
                topText.setText(getContext().getString(R.string.open_treasure_dialog_finished_text))
            }
            // maxBoxNumber is passed before currBoxNumber, so the argument positions in the format
            // string decide where each number appears.
            progress.setText(
                getContext().getString(
                    R.string.open_treasure_dialog_progress_text,
                    maxBoxNumber,
                    currBoxNumber
                )
            )
            //这里重新设置为能点击的样式
            moreRewardButton.setEnabled(true)
            moreRewardButton.setClickable(true)
            title.setImageResource(R.drawable.elreto_open_treasure_dialog_top)
            reward.setVisibility(View.VISIBLE)
            reward.setText(
                getContext().getString(
                    R.string.open_treasure_dialog_reward_count_text,
                    currRewardCount
                )
            )
        } else {
            // INVISIBLE hides the reward text but keeps its space, so the layout does not shift
            // between the two looks.
            title.setImageResource(R.drawable.elreto_treasure_box_close_big)
            reward.setVisibility(View.INVISIBLE)
            // Any box below the last shows the not-ready text; a currBoxNumber at or above
            // maxBoxNumber counts as finished.
            if (this.currBoxNumber < this.maxBoxNumber) {
                topText.setText(getContext().getString(R.string.open_treasure_dialog_reward_not_ready))
                progress.setText(
                    getContext().getString(
                        R.string.open_treasure_dialog_progress_text,
                        this.maxBoxNumber,
                        this.currBoxNumber
                    )
                )
            } else {
                topText.setText(getContext().getString(R.string.open_treasure_dialog_finished_text))
                progress.setText(
                    getContext().getString(
                        R.string.open_treasure_dialog_progress_finished_text,
                        this.maxBoxNumber
                    )
                )
                //这里设置为不能点击的样式
                moreRewardButton.setClickable(false)
                moreRewardButton.setEnabled(false)
                // GONE also removes the button's space, so nothing can be claimed once every box
                // is done.
                moreRewardButton.setVisibility(View.GONE)
            }
        }

        // 设置关闭按钮的点击事件
        closeButton.setOnClickListener(View.OnClickListener {
            dismiss()
        })

        // 设置弹窗背景透明
        if (window != null) {
            // A transparent window background leaves only the layout's own drawing visible around
            // the content.
            window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
}
