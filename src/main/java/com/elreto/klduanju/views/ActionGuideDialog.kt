/*
 * Shows a centred, full-width guide dialog with a title, detail text and one action button
 * labelled with the guide text. The action button runs the agree listener if one is set, and
 * otherwise opens TaskCenterActivity. The quit button runs the disagree listener if one is set.
 * Every button, including the close icon, dismisses the dialog afterwards. The listeners come from
 * chainable setters and are read only when a button is clicked, so they can be set before or after
 * show.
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
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.task.model.TaskInfo

class ActionGuideDialog(context: Context, private val titleText: String,private val guideText: String,private val detailText: String, private val taskInfo: TaskInfo?) : Dialog(context) {

    private var agreeListener: Runnable? = null
    private var disagreeListener: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById lookups below, which search this content
        // view.
        setContentView(R.layout.dialog_action_guide)

        // 设置对话框宽度和位置
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)

        // 初始化对话框文字内容
        val titleFirstPart = findViewById<TextView>(R.id.dialog_text_first_part)
        val titleSecondPart = findViewById<TextView>(R.id.dialog_text_second_part)

        titleFirstPart.text = titleText
        // The second title view shows detailText, while guideText becomes the button label.
        titleSecondPart.text = detailText

        // 初始化按钮及其点击事件
        val claimRewardButton = findViewById<Button>(R.id.button_claim_reward)
        val quitDialogButton = findViewById<Button>(R.id.button_quit_dialog)

        claimRewardButton.text = guideText
        claimRewardButton.setOnClickListener {
            if(null != agreeListener) {
                agreeListener!!.run()
            } else {
                // 跳转到任务页面
                val intent = Intent(context, TaskCenterActivity::class.java)
                context.startActivity(intent)
            }
            // Dismissal comes after either path, so the dialog closes whether the listener ran or
            // the task page was opened.
            dismiss()
        }

        quitDialogButton.setOnClickListener {
            if(null != disagreeListener) {
                disagreeListener!!.run()
            }
            dismiss()
        }

        // 设置关闭按钮的点击事件
        val closeButton = findViewById<ImageView>(R.id.elreto_reward_more_close_btn)
        closeButton.setOnClickListener {
            dismiss()
        }

        // 设置对话框背景为透明
        window?.setBackgroundDrawableResource(android.R.color.transparent)

    }
    fun setAgreeListener(runnable: Runnable?): ActionGuideDialog {
        this.agreeListener = runnable
        return this
    }

    fun setDisagreeListener(runnable: Runnable?): ActionGuideDialog {
        this.disagreeListener = runnable
        return this
    }
}
