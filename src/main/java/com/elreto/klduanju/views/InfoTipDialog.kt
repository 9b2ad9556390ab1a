/*
 * Shows a full-width tip dialog with a resource title and the given text as its body, positioned
 * by the given gravity. When the delay is in range, a main-looper Handler runs the optional action
 * listener and then dismisses the dialog. The listener is read only when that task fires, so
 * setActionListener can be chained before or after show().
 */
package com.elreto.klduanju.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.elreto.klduanju.R

/**
 * 通用Tip对话框
 */
class InfoTipDialog(
    context: Context,
    private val tipText: String,
    private val delayTimeInSeconds: Int,    // delayTimeInSeconds秒后消失，当配置值为[1,15]以外值时不消失
    private val gravity: Int = Gravity.CENTER,  // 默认居中显示，可选择底部展示等
) : Dialog(context) {

    private var actionListener: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_info_tip_dialog)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(gravity)

        val dialogTitleView: TextView = findViewById(R.id.info_tip_dialog_title)
        val dialogDetailView: TextView = findViewById(R.id.info_tip_dialog_detail)
        dialogTitleView.text = context.getString(R.string.info_tip_dialog_title)
        dialogDetailView.text = tipText

        // 有效范围[1, 15]
        if (delayTimeInSeconds in 1..15) {
            // The main looper makes the callback and dismiss() run on the UI thread; the delay is
            // in milliseconds, so a value of 3 gives 3000 ms.
            Handler(context.mainLooper).postDelayed(
                {
                    // 执行回调
                    actionListener?.run()
                    dismiss()
                },
                (delayTimeInSeconds * 1000).toLong()
            )
        }

        // Clears the default window background so only the content layout is drawn.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun setActionListener(runnable: Runnable?): InfoTipDialog {
        this.actionListener = runnable
        return this
    }

}
