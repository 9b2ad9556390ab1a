/*
 * Shows a short coin-reward notice with a tip text and a formatted coin count. With hideCloseBtn
 * true, the default, the close icon is removed and the dialog closes itself two seconds after
 * onCreate; with false the icon is the way to close it.
 */
package com.elreto.klduanju.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.elreto.klduanju.R

class RewardTipDialog(
    context: Context,
    private val tipText: String,
    private val coinCount: Int,
    private val hideCloseBtn: Boolean = true
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_reward_tip_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)

        val txtTitle = findViewById<TextView>(R.id.dialog_text_first_part)
        val txtReward = findViewById<TextView>(R.id.dialog_text_second_part)
        txtTitle.text = tipText
        txtReward.text = context.getString(R.string.reward_tip_dialog_coin_count_text, coinCount)

        val button = findViewById<ImageView>(R.id.elreto_reward_tip_close_btn)
        // Only one branch runs, so the icon never gets a click listener when it is hidden.
        if(!hideCloseBtn){
            button.setOnClickListener{
                dismiss()
            }
        }else{
            button.visibility = View.GONE
            // Posting on the context's main looper runs dismiss on the UI thread 2000 ms later.
            Handler(context.mainLooper).postDelayed(Runnable {
                dismiss()
            },2000)
        }

        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

}
