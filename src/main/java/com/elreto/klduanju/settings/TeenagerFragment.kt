/*
 * Shows the minor-protection settings screen and lets the user switch youth mode on or off behind
 * a password. The open button works only when the agreement checkbox is ticked. It then opens
 * PasswordDialog with type 1 if the mode is on or a password is stored, and with type 0 otherwise.
 * When the dialog is dismissed, the text entered is checked by YouthModeManager. A match flips the
 * stored mode and restarts the app from SplashActivity, and either way the button and status
 * labels are refreshed from the stored state.
 */
package com.elreto.klduanju.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.elreto.klduanju.R
import com.elreto.klduanju.SplashActivity
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.views.InfoTipDialog
import com.elreto.klduanju.views.PasswordDialog
import com.hjq.shape.view.ShapeTextView
import android.content.Intent

class TeenagerFragment : Fragment() {
    private lateinit var statusView: ShapeTextView
    private lateinit var agreeBtn: CheckBox

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.system_settings_teenager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 阻止点击事件穿透
        view.findViewById<FrameLayout>(R.id.system_settings_teenager_detail_container).setOnClickListener {}
        // 关闭弹窗
        view.findViewById<ConstraintLayout>(R.id.system_settings_teenager_title_layout).setOnClickListener {
            activity?.onBackPressed()
        }
        // 关闭弹窗
        view.findViewById<ImageView>(R.id.system_settings_teenager_back).setOnClickListener {
            activity?.onBackPressed()
        }
        // 未成年人保护同意并开启按钮
        agreeBtn = view.findViewById(R.id.settings_teenager_agree)
        val openBtn = view.findViewById<View>(R.id.settings_teenager_open)
        // Shown regardless of the visibility set in the layout.
        openBtn.visibility = View.VISIBLE
        openBtn.setOnClickListener {
            if (agreeBtn.isChecked) {
                // Type 1 is used whenever a password exists, either because the mode is on or
                // because a non-empty one is stored; type 0 is used only when none is stored, e.g.
                // after the mode was turned off, which erases the password.
                if (YouthModeManager.isModeEnabled()) {
                    showPasswordDialog(1)
                } else {
                    if (isPasswordSet()) {
                        showPasswordDialog(1)
                    } else {
                        showPasswordDialog(0)
                    }
                }
            } else {
                // With the checkbox unticked, only a tip dialog appears and no password step
                // begins.
                InfoTipDialog(requireContext(), getString(R.string.settings_teenager_privacy_agreement_tip), 2).show()
            }
        }
        // 未成年人模式状态
        statusView = view.findViewById(R.id.teenager_mode_status)
        // Set once here; updateButtonState below repeats this and also sets the button label.
        statusView.text = if (YouthModeManager.isModeEnabled()) {
            getString(R.string.teenager_mode_enabled)
        } else {
            getString(R.string.teenager_mode_disabled)
        }
        updateButtonState()
        // 未成年人模式协议按钮
        view.findViewById<View>(R.id.settings_teenager_agree_detail).setOnClickListener {
            AppUtil.goWebView(
                requireContext(),
                "https://www.shortvideo.example/portal.php?mod=view&aid=92",
                getString(R.string.settings_teenager_privacy_agreement)
            )
        }
    }

    /**
     * type goes to PasswordDialog unchanged; the outcome is decided only on dismiss, so closing
     * the dialog with a wrong or empty field leaves the mode as it was.
     */
    private fun showPasswordDialog(type: Int) {
        var dialog = PasswordDialog(requireContext(), type)
        dialog.setOnDismissListener {
            // Reads the first password field and compares it with the stored password; an empty
            // field never matches.
            if (YouthModeManager.verifyPassword(dialog.findViewById<EditText>(R.id.et_password1).text.toString())) {
                toggleYouthMode()
            }
            // Runs after every dismissal, so the labels match the stored mode even when
            // verification failed.
            updateButtonState()
        }
        dialog.show()
    }


    private fun toggleYouthMode() {
        // Flips the persisted flag; turning it off also deletes the password inside
        // YouthModeManager.
        val newState = !YouthModeManager.isModeEnabled()
        YouthModeManager.setModeEnabled(newState)

        if (newState) {
            applyRestrictions()
        } else {
            removeRestrictions()
        }
    }

    /**
     * view can be null once the view is destroyed, hence the null-safe lookup; statusView must
     * already have been assigned in onViewCreated.
     */
    private fun updateButtonState() {
        view?.findViewById<ShapeTextView>(R.id.settings_teenager_open)?.text =
            if (YouthModeManager.isModeEnabled()) {
                getString(R.string.teenager_mode_close)
            } else {
                getString(R.string.teenager_mode_open)
            }
        statusView.text =
            if (YouthModeManager.isModeEnabled()) {
                getString(R.string.teenager_mode_enabled)
            } else {
                getString(R.string.teenager_mode_disabled)
            }
    }

    /**
     * Checking the stored value against itself is true exactly when a non-empty password is
     * stored, because verifyPassword rejects empty input.
     */
    private fun isPasswordSet(): Boolean {
        return YouthModeManager.verifyPassword(YouthModeManager.getPassword())
    }

    /**
     * Enabling and disabling both end in the same app restart.
     */
    private fun applyRestrictions() {
        restartApplication()
    }

    private fun removeRestrictions() {
        restartApplication()
    }

    private fun restartApplication() {
        val intent = Intent(requireContext(), SplashActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK starts SplashActivity in a fresh task and drops the
            // existing back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        activity?.finishAffinity() // 关闭当前任务中的所有 Activity
    }
}
