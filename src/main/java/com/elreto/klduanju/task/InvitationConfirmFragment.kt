/*
 * Shows a confirmation dialog for an invitation. newInstance packs the inviter's name, numeric id,
 * avatar URL, code and description into the fragment's arguments. onCreateView reads them back
 * into the views and starts the avatar load. Each of the two buttons runs its optional callback
 * and then dismisses the dialog. The callbacks are plain fields filled through the two setters, so
 * they must be set on this instance before a tap, and a null callback just closes the dialog.
 */
package com.elreto.klduanju.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.elreto.klduanju.R
import com.elreto.klduanju.utils.ElretoLog
import com.squareup.picasso.Picasso

class InvitationConfirmFragment : DialogFragment() {

    private lateinit var ivAvatar: ImageView
    private lateinit var tvUserName: TextView
    private lateinit var tvUserId: TextView
    private lateinit var tvInviteCode: TextView

    private lateinit var tvInviteDesc: TextView


    private var agreeListener: Runnable? = null
    private var disagreeListener: Runnable? = null

    companion object {
        private const val ARG_USERNAME = "username"
        private const val ARG_USER_ID = "user_id"
        private const val ARG_AVATAR_URL = "avatar_url"
        private const val ARG_INVITE_CODE = "invite_code"
        private const val ARG_DESCRIPTION = "description"

        fun newInstance(
            username: String,
            userId: Int,
            avatarUrl: String,
            inviteCode: String,
            description: String
        ): InvitationConfirmFragment {
            // Values travel in the arguments Bundle rather than in constructor parameters, and
            // onCreateView reads them back under the same keys.
            val args = Bundle()
            args.putString(ARG_USERNAME, username)
            args.putInt(ARG_USER_ID, userId)
            args.putString(ARG_AVATAR_URL, avatarUrl)
            args.putString(ARG_INVITE_CODE, inviteCode)
            args.putString(ARG_DESCRIPTION, description)

            val fragment = InvitationConfirmFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_invite_confirm, container, false)

        ivAvatar = view.findViewById(R.id.iv_avatar)
        tvUserName = view.findViewById(R.id.tv_username)
        tvUserId = view.findViewById(R.id.tv_user_id)
        tvInviteCode = view.findViewById(R.id.tv_invite_code)
        tvInviteDesc = view.findViewById(R.id.tv_invite_desc)
        val btnAgree = view.findViewById<Button>(R.id.btn_confirm)
        val btnDisagree = view.findViewById<Button>(R.id.btn_cancel)

        // 获取传入的参数
        val args = arguments
        // Without arguments the views keep whatever the layout defines and no avatar load starts,
        // but the buttons are still wired below.
        if (args != null) {
            val username = args.getString(ARG_USERNAME)
            // getInt returns 0 when the key is absent, so the id line would then read "ID: 0".
            val userId = args.getInt(ARG_USER_ID)
            val inviteCode = args.getString(ARG_INVITE_CODE)
            val avatarUrl = args.getString(ARG_AVATAR_URL)
            val description = args.getString(ARG_DESCRIPTION)

            tvUserName.text = username
            tvUserId.text = "ID: $userId"
            tvInviteCode.text = "邀请码: $inviteCode"
            tvInviteDesc.text = description
            // The default icon shows while loading and again if the load fails. An exception
            // thrown while building the request is only logged, so the rest of the dialog still
            // works.
            try {
                Picasso.get().load(avatarUrl).placeholder(R.mipmap.user_ic_default)
                    .error(R.mipmap.user_ic_default).into(ivAvatar)
            } catch (e: Exception) {
                ElretoLog.d(e.message)
            }
        }



        // 设置按钮点击事件
        btnAgree.setOnClickListener {
            // The callback runs inside the click handler before dismiss is requested, so any work
            // it does happens while the dialog is still showing.
            agreeListener?.run()
            dismiss()
        }

        btnDisagree.setOnClickListener {
            disagreeListener?.run()
            dismiss()
        }

        return view
    }

    // 设置回调监听器
    fun setAgreeListener(listener: Runnable?) {
        agreeListener = listener
    }

    fun setDisagreeListener(listener: Runnable?) {
        disagreeListener = listener
    }
}
