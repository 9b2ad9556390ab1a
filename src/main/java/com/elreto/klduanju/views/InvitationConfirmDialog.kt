/*
 * Asks the user to accept or decline an invitation described by an InviteInfo, showing the
 * inviter's name, uid, code and avatar. Each button runs its caller-supplied Runnable if one is
 * set; otherwise it falls back to a built-in action. Confirm reports acceptance through DiscuzAPI,
 * and cancel clears the stored invite params and reports refusal. Listeners are read at click
 * time, so the setters may be chained before or after show(). Both buttons end in dismiss(), while
 * the close icon dismisses without reporting either answer.
 */
package com.elreto.klduanju.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.elreto.klduanju.R
import com.elreto.klduanju.login.model.InviteInfo
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.squareup.picasso.Picasso

class InvitationConfirmDialog(
    context: Context,
    private val inviteInfo: InviteInfo,
    private val confirmText: String?,
    private val cancelText: String?
) : Dialog(context) {

    /**
     * A null value selects the default DiscuzAPI report in the matching click handler.
     */
    private var agreeListener: Runnable? = null
    private var disagreeListener: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_invitation_confirm)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)

        val tvFirstPart: TextView = findViewById(R.id.dialog_text_first_part)
        val tvSecondPart: TextView = findViewById(R.id.dialog_text_second_part)

        tvFirstPart.text = context.getString(R.string.invitation_confirm_dialog_title_text, inviteInfo.inviterUserName, inviteInfo.inviterUid)
        tvSecondPart.text = context.getString(R.string.invitation_confirm_dialog_invite_desc, inviteInfo.inviteCode)

        val confirmBtn: Button = findViewById(R.id.dialog_confirm_button)
        val cancelBtn: Button = findViewById(R.id.dialog_cancel_button)

        // A null text keeps the label defined in the layout.
        if (confirmText != null) {
            confirmBtn.text = confirmText
        }

        if (cancelText != null) {
            cancelBtn.text = cancelText
        }

        confirmBtn.setOnClickListener {
            // A set listener replaces the default report entirely, so the caller then owns sending
            // the confirmation.
            if (agreeListener != null) {
                agreeListener!!.run()
            } else {
                // 发送确认信息
                DiscuzAPI.sendInvitationConfirm(context, inviteInfo, true, null)
            }
            // 消失
            dismiss()
        }
        cancelBtn.setOnClickListener {
            if (disagreeListener != null) {
                disagreeListener!!.run()
            } else {
                // 删除邀请信息
                if (SecurePreferences.isInited()) {
                    SecurePreferences.removeString("invite_params")
                }
                // 发送拒绝信息
                DiscuzAPI.sendInvitationConfirm(context, inviteInfo, false, null)
            }
            // 消失
            dismiss()
        }

        // 关闭
        val closeBtn: ImageView = findViewById(R.id.dialog_close_button)
        closeBtn.setOnClickListener { dismiss() }

        val headIcon: ImageView = findViewById(R.id.dialog_title_image)
        // Load failures show the error drawable; the catch only logs exceptions thrown while
        // building the request. A null avatar URL leaves the image view as the layout defines it.
        try {
            if (inviteInfo.inviterAvatarUrl != null)
                Picasso.get().load(inviteInfo.inviterAvatarUrl)
                    .placeholder(R.mipmap.user_ic_default)
                    .error(R.mipmap.user_ic_default)
                    .into(headIcon)
        } catch (e: Exception) {
            ElretoLog.d(e.message)
        }

        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun setAgreeListener(runnable: Runnable?): InvitationConfirmDialog {
        this.agreeListener = runnable
        return this
    }

    fun setDisagreeListener(runnable: Runnable?): InvitationConfirmDialog {
        this.disagreeListener = runnable
        return this
    }

}
