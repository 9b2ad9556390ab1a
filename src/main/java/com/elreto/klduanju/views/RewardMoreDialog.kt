/*
 * Shows a reward dialog with a title, a formatted coin count and claim/quit buttons, where
 * claiming launches RewardVideoActivity with the coin count and, if a TaskInfo is given, task
 * progress extras. The quit button, the close icon and a finished claim all just dismiss the
 * dialog; nothing is reported back to the caller. Null moreText or quitText keeps the button label
 * from the layout.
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
import android.widget.Toast

import com.elreto.klduanju.R
import com.elreto.klduanju.ad.RewardVideoActivity
import com.elreto.klduanju.task.model.TaskInfo

/**
 * relatedTaskId is read only when taskInfo is present and its scriptName is not
 * "watch_smallvideo"; with a null taskInfo only the coin count is sent.
 */
class RewardMoreDialog(
    context: Context,
    private val titleText: String,
    private val moreText: String?,
    private val quitText: String?,
    private val coinCount: Int,
    private val relatedTaskId: Int = 0,
    private val taskInfo : TaskInfo?,
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_reward_more_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)

        val txtTitle = findViewById<TextView>(R.id.dialog_text_first_part)
        val txtReward = findViewById<TextView>(R.id.dialog_text_second_part)
        txtTitle.text = titleText
        // The string resource is a format with one argument, filled with coinCount.
        txtReward.text = context.getString(R.string.reward_tip_dialog_coin_count_text, coinCount)
        val btnClaim = findViewById<Button>(R.id.button_claim_reward)
        val btnQuit = findViewById<Button>(R.id.button_quit_dialog)
        moreText?.let { btnClaim.text = it }
        quitText?.let { btnQuit.text = it}
        btnClaim.setOnClickListener {
            Toast.makeText(context, "RewardMoreDialog call RewardVideoAd", Toast.LENGTH_LONG).show()
            val intent = Intent(context, RewardVideoActivity::class.java)
            intent.putExtra("task_reward_count", coinCount)

            // For "watch_smallvideo" the task's own id and scriptName are sent; otherwise the
            // constructor's relatedTaskId is sent as the id and no task type extra is added.
            taskInfo?.let{ taskInfo->
                if(taskInfo.scriptName == "watch_smallvideo"){
                    intent.putExtra("related_task_progress",taskInfo.nextProgressNode)
                    intent.putExtra("reward_video_related_task_id",taskInfo.taskId)
                    intent.putExtra("reward_video_related_task_type",taskInfo.scriptName)
                }else{
                    intent.putExtra("reward_video_related_task_id",relatedTaskId)
                    intent.putExtra("related_task_progress",taskInfo.nextProgressNode)
                }

                // These two flags are added in both branches, but only when taskInfo is non-null.
                intent.putExtra("related_task_is_progress_node",taskInfo.isProgressNode)
                intent.putExtra("related_task_is_series",taskInfo.isSeries)
            }

            // The activity is started before dismiss, so the dialog's context is still used while
            // it is showing.
            context.startActivity(intent)
            dismiss()
        }
        btnQuit.setOnClickListener {
            dismiss()
        }

        val btnClose = findViewById<ImageView>(R.id.elreto_reward_more_close_btn)
        btnClose.setOnClickListener{
            dismiss()
        }

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

}
