/*
 * Shows a task unlock dialog with a tip text, a formatted coin count and claim/quit buttons, using
 * the same view ids as the reward-more layout. Unlike RewardMoreDialog, a TaskInfo is required and
 * the claim label is always unlockText. Claiming always sends the task's id, type, progress node
 * and flags to RewardVideoActivity and then dismisses; quit and the close icon only dismiss.
 */
package com.elreto.klduanju.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.elreto.klduanju.R
import com.elreto.klduanju.ad.RewardVideoActivity
import com.elreto.klduanju.task.model.TaskInfo

class RewardUnlockDialog(
    context: Context,
    private val tipText: String,
    private val unlockText: String,
    private val coinCount: Int,
    private val taskInfo: TaskInfo,
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_reward_unlock_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)

        val txtTitle = findViewById<TextView>(R.id.dialog_text_first_part)
        val txtReward = findViewById<TextView>(R.id.dialog_text_second_part)
        txtTitle.text = tipText
        txtReward.text = context.getString(R.string.reward_tip_dialog_coin_count_text, coinCount)
        val btnClaim = findViewById<Button>(R.id.button_claim_reward)
        val btnQuit = findViewById<Button>(R.id.button_quit_dialog)
        // Only the claim label is replaced; the quit button keeps the layout's text.
        btnClaim.text = unlockText
        btnClaim.setOnClickListener {
            val intent = Intent(context, RewardVideoActivity::class.java)
            // No task_reward_count extra is sent here, even though coinCount is shown in the
            // dialog text.
            intent.putExtra("reward_video_related_task_id",taskInfo.taskId)
            intent.putExtra("reward_video_related_task_type",taskInfo.scriptName)
            intent.putExtra("related_task_progress",taskInfo.nextProgressNode)
            intent.putExtra("related_task_is_progress_node",taskInfo.isProgressNode)
            intent.putExtra("related_task_is_series",taskInfo.isSeries)
            context.startActivity(intent)
            dismiss()
        }
        btnQuit.setOnClickListener {
            dismiss()
        }

        // The close icon is looked up under the same id name as in RewardMoreDialog, so this
        // layout has to define that id too.
        val btnClose = findViewById<ImageView>(R.id.elreto_reward_more_close_btn)
        btnClose.setOnClickListener{
            dismiss()
        }

        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

}
