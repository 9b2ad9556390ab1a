/*
 * Shows a privacy settings screen with two permission rows, storage and calendar, plus a
 * personalized-recommendation switch. Each row reads its grant state through hasPermissions.
 * Tapping a row whose permissions are missing opens a dialog naming the missing groups and sends
 * the user to the app's system details page. Tapping a fully granted row goes to that page
 * directly. onResume re-runs updatePermissionUI so the rows match changes made in system settings,
 * using the two lateinit row fields that onViewCreated assigns; the switch starts from
 * TokenHelper's stored value and writes changes back to it, asking for confirmation before turning
 * off.
 */
package com.elreto.klduanju.settings

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.elreto.klduanju.R
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.views.CustomDialog
import com.elreto.klduanju.views.ItemButton
import com.bytedance.sdk.djx.IDJXRecSwitchCallback
import com.bytedance.sdk.djx.core.business.view.DJXSwitchButton
import com.bytedance.sdk.djx.net.token.TokenHelper

class PrivacySettingsFragment : Fragment() {

    private val TAG = "PrivacySettingsFragment"
    /**
     * Assigned in onViewCreated and read in onResume; if either were still unassigned,
     * updatePermissionUI would throw, and onResume's catch would only log it.
     */
    private lateinit var calendarPermissionBtn: ItemButton
    private lateinit var storagePermissionBtn: ItemButton

    /**
     * requestMissingPermissions checks this whole set, not just the tapped row's pair, so the
     * dialog can name both groups even when only one row was tapped.
     */
    private val requiredPermissions = arrayOf(
        android.Manifest.permission.READ_CALENDAR,
        android.Manifest.permission.WRITE_CALENDAR,
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.system_settings_privacy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 标题栏
        view.findViewById<ConstraintLayout>(R.id.settings_privacy_title_layout)
            .setOnClickListener { activity?.onBackPressed() }
        view.findViewById<ImageView>(R.id.settings_privacy_back)
            .setOnClickListener { activity?.onBackPressed() }

        // 存储权限
        val storageBtn = view.findViewById<ItemButton>(R.id.settings_privacy_permission_storage_go)
        // Forced visible here whatever the layout's default visibility is.
        storageBtn.visibility = View.VISIBLE
        // Both permissions of the pair must be granted for the "ready" state; otherwise the row
        // keeps its layout defaults until onResume refreshes it.
        if (hasPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
            // INVISIBLE rather than GONE keeps the icon's space, so the right-hand text does not
            // shift.
            storageBtn.ivRightIcon.visibility = View.INVISIBLE
            storageBtn.tvRightText.text = getString(R.string.privacy_settings_permission_open_ready)
        }
        storageBtn.setOnClickListener {
            // Re-checked on every tap instead of cached, because the grant can change while the
            // screen stays open.
            if (!hasPermissions(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )) {
                requestMissingPermissions()
            } else {
                openSystemSettings()
            }
        }
        storagePermissionBtn = storageBtn

        // 日历权限
        val calBtn = view.findViewById<ItemButton>(R.id.settings_privacy_permission_calendar_go)
        calBtn.visibility = View.VISIBLE
        if (hasPermissions(
                android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR
            )) {
            calBtn.ivRightIcon.visibility = View.INVISIBLE
            calBtn.tvRightText.text = getString(R.string.privacy_settings_permission_open_ready)
        }
        calBtn.setOnClickListener {
            if (!hasPermissions(
                    android.Manifest.permission.READ_CALENDAR,
                    android.Manifest.permission.WRITE_CALENDAR
                )) {
                requestMissingPermissions()
            } else {
                openSystemSettings()
            }
        }
        calendarPermissionBtn = calBtn

        // 个性化推荐开关
        val recommendSwitch = view.findViewById<DJXSwitchButton>(R.id.djx_switch_personalized_content_recommendation)
        // Set before setRecSwitch attaches the listener, so loading the stored value neither
        // triggers a TokenHelper update nor opens the close dialog.
        recommendSwitch.isChecked = TokenHelper.getInstance().recommendSwitch
        setRecSwitch(recommendSwitch)
    }

    override fun onResume() {
        super.onResume()
        try {
            // A failure while refreshing the rows is logged instead of crashing the screen.
            updatePermissionUI()
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
        }
    }

    // 跳转到本应用的系统设置详情页
    private fun openSystemSettings() {
        // The "package:<own package>" URI selects this app's details page in system settings.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", requireContext().packageName, null)
            // NEW_TASK opens settings in its own task, and NO_HISTORY keeps that screen off the
            // back stack after the user leaves; the rows refresh through onResume when the user
            // returns.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
        }
        startActivityForResult(intent, 10000)
    }

    // 根据当前授权状态更新存储、日历两个权限的 UI 显示
    private fun updatePermissionUI() {
        // Unlike onViewCreated, both outcomes are set explicitly, so a permission revoked in
        // settings turns the row back to "go to open" with the arrow showing.
        val storageGranted = hasPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (storageGranted) {
            storagePermissionBtn.ivRightIcon.visibility = View.INVISIBLE
            storagePermissionBtn.tvRightText.text = getString(R.string.privacy_settings_permission_open_ready)
        } else {
            storagePermissionBtn.ivRightIcon.visibility = View.VISIBLE
            storagePermissionBtn.tvRightText.text = getString(R.string.privacy_settings_permission_goto_open)
        }

        val calGranted = hasPermissions(
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.WRITE_CALENDAR
        )
        if (calGranted) {
            calendarPermissionBtn.ivRightIcon.visibility = View.INVISIBLE
            calendarPermissionBtn.tvRightText.text = getString(R.string.privacy_settings_permission_open_ready)
        } else {
            calendarPermissionBtn.ivRightIcon.visibility = View.VISIBLE
            calendarPermissionBtn.tvRightText.text = getString(R.string.privacy_settings_permission_goto_open)
        }
    }

    // 引导用户去开启尚未生效的权限
    private fun requestMissingPermissions() {
        // Example: storage fully granted and only READ_CALENDAR granted gives notGranted =
        // [WRITE_CALENDAR], so the dialog names only the calendar group.
        val notGranted = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        // Empty only when all four are granted, and then nothing is shown; permissions are never
        // requested at runtime here, only through the settings page.
        if (notGranted.isNotEmpty()) {
            guideToEnablePermission(notGranted)
        }
    }

    // 弹窗提示缺少的权限，并引导跳转系统设置开启
    private fun guideToEnablePermission(requestPermission: Array<String>) {
        val permissionList = ArrayList<String>()
        // Each group label is added once, however many of its permissions are missing.
        if (requestPermission.any {
                it == android.Manifest.permission.WRITE_EXTERNAL_STORAGE ||
                it == android.Manifest.permission.READ_EXTERNAL_STORAGE
            }) {
            permissionList.add(getString(R.string.privacy_settings_permission_storage))
        }
        if (requestPermission.any {
                it == android.Manifest.permission.WRITE_CALENDAR ||
                it == android.Manifest.permission.READ_CALENDAR
            }) {
            permissionList.add(getString(R.string.privacy_settings_permission_calendar))
        }
        val builder = StringBuilder()
        builder.append(getString(R.string.privacy_settings_permission_open_tip))
        // With both groups missing, the message is the open tip, a space, the storage and calendar
        // labels joined by "、", a space, then the permission text.
        if (permissionList.size >= 1) {
            builder.append(" ")
            builder.append(permissionList.joinToString("、"))
            builder.append(" ")
        }
        builder.append(getString(R.string.privacy_settings_permission))

        // The positive button leads to the app's settings page; the negative button has a null
        // listener, so it only dismisses the dialog.
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.privacy_settings_permission_required_tip))
            .setMessage(builder.toString())
            .setPositiveButton(getString(R.string.privacy_settings_permission_goto_open)) { _, _ ->
                openSystemSettings()
            }
            .setNegativeButton(getString(R.string.privacy_settings_cancel_tip), null)
            .show()
    }

    private fun hasPermissions(vararg permissions: String): Boolean {
        // An empty vararg yields true; requireContext throws if the fragment is no longer
        // attached.
        return permissions.all {
            ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 个性化内容推荐开关
     */
    private fun setRecSwitch(switchBtn: DJXSwitchButton) {
        // A new callback is built for each change, capturing that change's isChecked value.
        switchBtn.setOnCheckedChangeListener { _, isChecked ->
            val callback = object : IDJXRecSwitchCallback {
                override fun onResult(success: Boolean, errorCode: Int, errorMsg: String?) {
                    // Only failures are reported to the user; context is null if the fragment has
                    // detached before the result arrives, and then no toast is shown.
                    if (!success) {
                        val ctx = context ?: return
                        Toast.makeText(
                            ctx,
                            ctx.getString(R.string.privacy_settings_recommend_error_tip),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            // Turning off needs confirmation, while turning on is sent to TokenHelper at once.
            if (!isChecked) {
                val customItem = CustomDialog.CustomItem()
                customItem.title = getString(R.string.custom_dialog_recommend_close_title)
                customItem.subTitle = getString(R.string.custom_dialog_recommend_close_subtitle)
                customItem.cancelTitle = getString(R.string.custom_dialog_recommend_close_cancel_title)
                customItem.ensureTitle = getString(R.string.custom_dialog_recommend_close_ensure_title)
                val customDialog = CustomDialog(requireContext(), customItem)
                customDialog.setDisagreeListener {
                    // Setting the switch back to checked re-enters this listener with isChecked
                    // true, so TokenHelper also receives setRecommendSwitch(true).
                    switchBtn.isChecked = true
                    customDialog.dismiss()
                }
                customDialog.setAgreeListener {
                    // Here isChecked is the captured false value, so confirming stores the switch
                    // as off.
                    TokenHelper.getInstance().setRecommendSwitch(isChecked, callback)
                    customDialog.dismiss()
                }
                customDialog.show()
            } else {
                TokenHelper.getInstance().setRecommendSwitch(isChecked, callback)
            }
        }
    }
}
