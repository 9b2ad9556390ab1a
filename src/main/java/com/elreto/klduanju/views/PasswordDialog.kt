/*
 * Collects a 4-character youth-mode password in one of two modes, chosen by the mode constructor
 * argument. Mode 0 shows two fields, moves focus to the second field once the first holds 4
 * characters, and saves the entry through YouthModeManager only when both fields match. Mode 1
 * hides the second field and checks the entry against the stored password. Every failure shows a
 * toast and leaves the dialog open, and success dismisses it. Any other mode value attaches no
 * confirm handler, so the button then does nothing.
 */
package com.elreto.klduanju.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.elreto.klduanju.R
import com.elreto.klduanju.settings.YouthModeManager

class PasswordDialog(context: Context, private val mode: Int) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_password)

        val etPassword1 = findViewById<EditText>(R.id.et_password1) // 新密码/原密码
        val etPassword2 = findViewById<EditText>(R.id.et_password2) // 确认密码（仅模式0）
        val btnConfirm = findViewById<Button>(R.id.btn_confirm)
        val imgClose = findViewById<ImageView>(R.id.dialog_password_close)
        imgClose.setOnClickListener {
            dismiss()
        }

        etPassword1.setFocusable(true)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Focus and the keyboard are requested 200 ms later through the view's message queue, not
        // directly inside onCreate.
        etPassword1.postDelayed({
            etPassword1.requestFocus()
            imm.showSoftInput(etPassword1, 0)
        }, 200)  // 延迟200ms后弹出键盘


        // 根据模式初始化界面
        when (mode) {
            0 -> { // 模式0：新密码+确认
                etPassword1.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // Only an exact length of 4 triggers the jump, so typing a fifth character
                        // does not trigger it, but deleting back down to 4 triggers it again.
                        if (s?.length == 4) {
                            etPassword2.requestFocus()
                            showKeyboard(etPassword2)
                        }
                    }
                })

                etPassword2.visibility = View.VISIBLE

                btnConfirm.setOnClickListener {
                    val newPass = etPassword1.text.toString()
                    val confirmPass = etPassword2.text.toString()
                    // The dialog closes only when validation returns true; on false the toast has
                    // already been shown.
                    if (validateSetPassword(newPass, confirmPass)) {
                        dismiss()
                    }
                }
            }

            1 -> { // 模式1：原密码验证
                etPassword2.visibility = View.GONE

                btnConfirm.setOnClickListener {
                    val oldPass = etPassword1.text.toString()
                    if (validateCheckPassword(oldPass)) {
                        dismiss()
                    }
                }
            }
        }
    }

    // 设置密码校验（长度+一致性）
    private fun validateSetPassword(newPass: String, confirmPass: String): Boolean {
        // Branches are checked in order, length first and then equality. For example, "123" fails
        // on length even when the confirm field is also "123", and "1234" against "1243" fails on
        // the mismatch. Only the else branch saves the password.
        return when {
            newPass.length != 4 -> {
                showError("密码必须为4位数字")
            }

            newPass != confirmPass -> {
                showError("两次输入不一致")
            }

            else -> {
                YouthModeManager.savePassword(newPass)
                true
            }
        }
    }

    // 校验原密码
    private fun validateCheckPassword(oldPass: String): Boolean {
        // The result comes straight from YouthModeManager.verifyPassword; a wrong entry turns into
        // a toast and false.
        return if (YouthModeManager.verifyPassword(oldPass)) true
        else showError("密码错误")
    }

    /**
     * Returns false so that a branch can show its message and give the failing result in one
     * expression.
     */
    private fun showError(msg: String): Boolean {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        return false
    }

    private fun showKeyboard(view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT, unlike the 0 flag used for the first field, marks the request as one the
        // user did not explicitly ask for.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
