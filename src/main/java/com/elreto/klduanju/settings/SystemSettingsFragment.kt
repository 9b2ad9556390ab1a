/*
 * Builds the settings screen: onCreateView inflates the layout, and onViewCreated wires each row
 * to its action, such as opening child screens, clearing the cache behind a confirmation dialog,
 * logging out, requesting account deletion, and checking for a newer app version. The signed-in
 * user returned by DiscuzAPI.getElretoUserInfo decides what the account row shows and whether the
 * logout button is enabled. handleLogout resets those views. onLoginEvent fills them again, fed by
 * a bus listener registered in onViewCreated and removed in onDestroy. Version-check and deletion
 * replies are posted to the main thread before they touch views or show tips.
 */
package com.elreto.klduanju.settings

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXLogoutEvent
import com.elreto.klduanju.bus.event.LoginEvent
import com.elreto.klduanju.bus.event.LogoutEvent
import com.elreto.klduanju.config.CsjSDKConfigManager
import com.elreto.klduanju.utils.AppUpdateHelper
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.AppUpdateResponse
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CommonThread
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.utils.SystemCacheManager
import com.elreto.klduanju.views.CustomDialog
import com.elreto.klduanju.views.CustomDialog.CustomItem
import com.elreto.klduanju.views.ItemButton
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUser
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.squareup.picasso.Picasso

/**
 * Settings fragment whose views and dialogs are all built anew in each onViewCreated call.
 */
class SystemSettingsFragment : Fragment() {
    /**
     * Account row showing the user name and avatar. It is set in onViewCreated, reset by
     * handleLogout and refilled by onLoginEvent, which checks isInitialized before using it.
     */
    private lateinit var bindWeixinView: ItemButton

    /**
     * Assigned only at the end of the logout section of onViewCreated, from a local of the same
     * name, so handleLogout and onLoginEvent can reach it.
     */
    private lateinit var logoutButton: Button

    /**
     * Passes only LoginEvent on to onLoginEvent; every other bus event is ignored.
     */
    private val listener = IBusListener { event ->
        if (event is LoginEvent) {
            onLoginEvent(event)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.system_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration is undone in onDestroy, not when the view is destroyed.
        Bus.getInstance().addListener(listener)

        val title = view.findViewById<ConstraintLayout>(R.id.system_settings_title_layout)
        // The whole title bar and the back icon both act as a back press.
        title.setOnClickListener {
            activity?.onBackPressed()
        }

        val back = view.findViewById<ImageView>(R.id.system_settings_back)
        back.setOnClickListener {
            activity?.onBackPressed()
        }

        // 绑定微信
        bindWeixinView = view.findViewById<ItemButton>(R.id.bind_weixin)

        // A null user leaves the account row with its layout defaults.
        val userInfo = DiscuzAPI.getElretoUserInfo()
        if (userInfo != null) {
            bindWeixinView.tvRightText.text = userInfo.username
            val headerIcon = bindWeixinView.ivRightIcon
            val logoUrl = userInfo.avatarUrl
            if (logoUrl.isNotEmpty()) {
                // Any exception from parsing the URL or starting the image load is only logged,
                // and the icon keeps its previous image.
                try {
                    if (logoUrl.isNotEmpty()) {
                        Picasso.get().load(Uri.parse(logoUrl)).fit().into(headerIcon)
                    }
                } catch (e: Exception) {
                    ElretoLog.d(TAG, e.message)
                }
            }
        }

        // 青少年模式
        val teenagerSettings =
            view.findViewById<View>(R.id.system_settings_teenager)
        teenagerSettings.visibility = View.VISIBLE
        teenagerSettings.setOnClickListener {
            val fragment: Fragment = TeenagerFragment()
            // Each child screen replaces the content of system_settings_fl_container and goes on
            // the back stack, so back returns here; commitAllowingStateLoss lets the commit run
            // even after state is saved, at the cost of losing it on restore.
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.system_settings_fl_container, fragment)
                ?.addToBackStack(null)
                ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)?.commitAllowingStateLoss()
        }

        // 隐私设置
        val privacySettings: View =
            view.findViewById(R.id.system_settings_privacy)
        privacySettings.visibility = View.VISIBLE
        privacySettings.setOnClickListener {
            val fragment: Fragment = PrivacySettingsFragment()
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.system_settings_fl_container, fragment)
                ?.addToBackStack(null)
                ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)?.commitAllowingStateLoss()
        }

        // 清除缓存
        val clearCacheView =
            view.findViewById<ItemButton>(R.id.system_settings_clear_cache)
        // The size text is read once here and read again after each clear.
        var cacheInfo = SystemCacheManager.getCacheSize(requireContext())
        clearCacheView.tvRightText.text = cacheInfo
        clearCacheView.setShowRightText(true)
        val customItem1 = CustomItem()
        customItem1.title = resources.getString(R.string.custom_dialog_clear_cache_title)
        customItem1.subTitle = resources.getString(R.string.custom_dialog_clear_cache_subtitle)
        customItem1.cancelTitle = resources.getString(R.string.custom_dialog_clear_cache_cancel_title)
        customItem1.ensureTitle = resources.getString(R.string.custom_dialog_clear_cache_ensure_title)
        // One dialog is built per view creation and reused for every tap on the row.
        val clearCacheDialog = CustomDialog(requireContext(), customItem1)
        // Declining only shows a tip; nothing is deleted.
        clearCacheDialog.setDisagreeListener {
            Toast.makeText(
                requireContext(),
                resources.getString(R.string.custom_dialog_clear_cache_cancel_tip),
                Toast.LENGTH_LONG
            ).show()
        }
        // Clears first, then re-reads the size so the row shows what is left.
        clearCacheDialog.setAgreeListener {
            SystemCacheManager.clearCache(requireContext())
            cacheInfo = SystemCacheManager.getCacheSize(requireContext())
            clearCacheView.tvRightText.text = cacheInfo
        }

        clearCacheView.setOnClickListener {
            clearCacheDialog.show()
        }

        // 关于我们
        val aboutUsSettings =
            view.findViewById<View>(R.id.system_settings_about_us)
        aboutUsSettings.visibility = View.VISIBLE
        aboutUsSettings.setOnClickListener {
            val fragment: Fragment = AboutUsFragment()
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.system_settings_fl_container, fragment)
                ?.addToBackStack(null)
                ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)?.commitAllowingStateLoss()
        }

        // 注销登录
        val logoutButton =
            view.findViewById<Button>(R.id.system_logout_button)
        val logoutUser = DiscuzAPI.getElretoUserInfo()
        // A missing user or a uid of zero or below counts as signed out; for example, uid 0 leaves
        // the button disabled.
        if (logoutUser == null || logoutUser.uid <= 0) {
            logoutButton.isClickable = false
            logoutButton.isEnabled = false
        } else {
            logoutButton.isClickable = true
            logoutButton.isEnabled = true
        }
        val customItem2 = CustomItem()
        customItem2.title = resources.getString(R.string.custom_dialog_logout_title)
        customItem2.subTitle = resources.getString(R.string.custom_dialog_logout_subtitle)
        customItem2.cancelTitle = resources.getString(R.string.custom_dialog_logout_cancel_title)
        customItem2.ensureTitle = resources.getString(R.string.custom_dialog_logout_ensure_title)
        // The ad code id from the SDK config is handed to the dialog, which loads the ad when
        // shown.
        val dialogFeedAdCodeId = CsjSDKConfigManager.config.common.dialogFeedAdCodeId
        val logoutDialog =
            CustomDialog(requireContext(), customItem2, Gravity.CENTER, dialogFeedAdCodeId)
        // In this dialog the agree action only shows a tip; the logout work is in the disagree
        // listener below.
        logoutDialog.setAgreeListener {
            Toast.makeText(
                requireContext(),
                resources.getString(R.string.custom_dialog_logout_ensure_tip),
                Toast.LENGTH_LONG
            ).show()
        }
        // Order matters: stored user info is cleared before the views are reset and LogoutEvent is
        // broadcast, so listeners see the signed-out state; the SDK logout runs only if the SDK
        // started successfully.
        logoutDialog.setDisagreeListener {
            DiscuzAPI.clearUserInfo()
            handleLogout()
            Bus.getInstance().sendEvent(LogoutEvent(true, true))

            // 短剧 SDK 登出
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service()
                    .logout(object : IDJXService.IDJXCallback<DJXUser?> {
                        // On SDK success, DJXLogoutEvent is broadcast and a success tip is shown.
                        override fun onSuccess(user: DJXUser?, others: DJXOthers?) {
                            Bus.getInstance().sendEvent(DJXLogoutEvent(true))
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.logout_success_tip),
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // The tip embeds the code and message joined by a comma, e.g. code 500
                        // with msg "x" gives "500, x".
                        override fun onError(error: DJXError) {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.logout_fail_tip, error.code.toString() + ", " + error.msg),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    })
            }
        }

        logoutDialog.setOnShowListener {
            // The ad is requested each time the dialog is shown, not when it is built.
            logoutDialog.loadFeedAd(375, 0)
        }

        logoutButton.setOnClickListener {
            // The user is read again at tap time, so the dialog opens only for a signed-in user
            // with uid above zero, even if the enabled state is out of date.
            val user = DiscuzAPI.getElretoUserInfo()
            if (user != null && user.uid > 0) {
                logoutDialog.show()
            }
        }
        // Publishes the local button to the field used by handleLogout and onLoginEvent.
        this.logoutButton = logoutButton

        // 当前版本是否有新版
        val newAppView = view.findViewById<ItemButton>(R.id.check_new_app)

        // The current version name is used both to compare with the cached reply and in every
        // server check.
        val versionName  = AppUpdateHelper(requireContext()).getCurrentVersion()
        // 根据缓存判断是否有新版本
        val callback = object : DiscuzAPI.Callback {
            // An empty reply changes nothing. Code 1 shows the new-version text, and any other
            // code clears it. A reply that is not an object or lacks "code" is logged.
            override fun onSuccess(response: String?) {
                if (response.isNullOrEmpty()) {
                    return
                }
                try {
                    val root = JsonParser.parseString(response)
                    val jsonObject = root.asJsonObject
                    val code = jsonObject.get("code").asInt
                    // For example, {"code":1} shows the text and {"code":0} clears it; both
                    // updates are posted to the main thread.
                    if (code == 1) {
                        CommonThread.runOnUiThread {
                            newAppView.tvRightText.text = this@SystemSettingsFragment.getString(R.string.settings_has_new_app)
                        }
                    } else {
                        CommonThread.runOnUiThread {
                            newAppView.tvRightText.text = ""
                        }
                    }
                } catch (e: Exception) {
                    ElretoLog.e(TAG, e.message)
                }
            }
            // Failure is only logged; the row text stays as it was.
            override fun onFailure(errorMessage: String?) {
                ElretoLog.d(TAG, errorMessage)
            }
        }

        // Without initialized SecurePreferences no automatic check happens; only a tap on the row
        // checks.
        if (SecurePreferences.isInited()) {
            val checkNewAppCache: String? = SecurePreferences.getJsonStr("check_new_app")
            // With no cached reply, the server is asked directly.
            val cacheNeedParse = checkNewAppCache != null
            if (!cacheNeedParse) {
                DiscuzAPI.checkNewAppVersion(requireContext(), versionName, false,false, callback)
            } else {
                try {
                    val gson = Gson()
                    // If the cache cannot be parsed or compared, the error is logged and no server
                    // call is made.
                    val appUpdateResponse = gson.fromJson(checkNewAppCache, AppUpdateResponse::class.java)
                    val version = appUpdateResponse.version
                    // Versions are compared number by number, e.g. "1.2.3" against "1.2.4" compares
                    // 3 with 4, so the cache counts as newer. Missing numbers count as 0.
                    // A newer cached version is shown without a network call. Otherwise the server
                    // is asked in case the cache is stale.
                    if (AppUtil.compareVersions(version, versionName) > 0) {
                        newAppView.tvRightText.text = getString(R.string.settings_has_new_app)
                    } else {
                        DiscuzAPI.checkNewAppVersion(requireContext(), versionName, false,false, callback)
                    }
                } catch (e: Exception) {
                    ElretoLog.e(TAG, e.message)
                }
            }
        }

        newAppView.setOnClickListener {
            // A tap passes true for both flags, while the automatic checks above pass false for
            // both.
            DiscuzAPI.checkNewAppVersion(requireContext(), versionName, true,true, callback)
        }

        // 注销账号
        val deleteAccountButton =
            view.findViewById<ItemButton>(R.id.settings_cancel_account)
        val customItem3 = CustomItem()
        customItem3.title = resources.getString(R.string.custom_dialog_delete_account_title)
        customItem3.subTitle = resources.getString(R.string.custom_dialog_delete_account_subtitle)
        customItem3.cancelTitle = resources.getString(R.string.custom_dialog_delete_account_cancel_title)
        customItem3.ensureTitle = resources.getString(R.string.custom_dialog_delete_account_ensure_title)
        // Built without the gravity and ad code arguments used by the logout dialog.
        val deleteAccountDialog = CustomDialog(requireContext(), customItem3)
        // As in the logout dialog, agreeing only shows a tip.
        deleteAccountDialog.setAgreeListener {
            Toast.makeText(
                requireContext(),
                resources.getString(R.string.custom_dialog_delete_account_ensure_tip),
                Toast.LENGTH_LONG
            ).show()
        }
        // Declining runs the same logout sequence as the logout dialog, then sends the deletion
        // request, which goes out after local user info is cleared and without waiting for the SDK
        // logout result.
        deleteAccountDialog.setDisagreeListener {
            DiscuzAPI.clearUserInfo()
            handleLogout()
            Bus.getInstance().sendEvent(LogoutEvent(true, true))

            // 短剧 SDK 登出
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service()
                    .logout(object : IDJXService.IDJXCallback<DJXUser?> {
                        override fun onSuccess(user: DJXUser?, others: DJXOthers?) {
                            Bus.getInstance().sendEvent(DJXLogoutEvent(true))
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.logout_success_tip),
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        override fun onError(error: DJXError) {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.logout_fail_tip, error.code.toString() + ", " + error.msg),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    })
            }
            // 请求删除用户
            DiscuzAPI.requestDeleteAccount(object : DiscuzAPI.Callback {
                override fun onSuccess(response: String?) {
                    if (response.isNullOrEmpty()) {
                        return
                    }
                    try {
                        val root = JsonParser.parseString(response)
                        val jsonObject = root.asJsonObject
                        val code = jsonObject.get("code").asInt
                        // Code 1 gives the success tip and any other code gives the failure tip;
                        // an empty reply gives no tip.
                        if (code == 1) {
                            showLongTipOnUiThread(R.string.delete_account_request_success_tip)
                        } else {
                            showLongTipOnUiThread(R.string.delete_account_request_fail_tip)
                        }
                    } catch (e: Exception) {
                        ElretoLog.e(TAG, e.message)
                    }
                }

                // The error text is passed as a format argument and may be null.
                override fun onFailure(errorMessage: String?) {
                    ElretoLog.d(TAG, errorMessage)
                    showLongTipOnUiThread(R.string.delete_account_request_error_tip, errorMessage)
                }
            })

        }

        // Same signed-in check as the logout button: only a uid above zero opens the dialog.
        deleteAccountButton.setOnClickListener {
            val user = DiscuzAPI.getElretoUserInfo()
            if (user != null && user.uid > 0) {
                deleteAccountDialog.show()
            }
        }
    }

    /**
     * Shows the signed-out state, falling back to a fixed label when there is no context. It uses
     * both lateinit fields without checks, so it relies on being called only from dialog actions,
     * which run after onViewCreated has set both.
     */
    private fun handleLogout() {
        // 显示未登录状态
        bindWeixinView.tvRightText.text = context?.getString(R.string.settings_bind_weixin_default_username) ?: "未绑定"
        // Replaces any avatar loaded earlier with the default header image.
        bindWeixinView.ivRightIcon.setImageResource(R.mipmap.header_icon_deafult)

        // 让 退出登录 按钮不可点击
        logoutButton.isClickable = false
        logoutButton.isEnabled = false
    }

    /**
     * Acts only when both login flags are true, and takes the user details from DiscuzAPI rather
     * than from the event.
     */
    private fun onLoginEvent(event: LoginEvent) {
        // 微信与 Elreto 均登录成功
        if (event.isWxSuccess && event.isElretoSuccess) {
            // A null user leaves both the row and the button unchanged.
            val user = DiscuzAPI.getElretoUserInfo()
            if (user != null) {
                // 更新绑定微信一栏的用户信息
                if (this@SystemSettingsFragment::bindWeixinView.isInitialized) {
                    bindWeixinView.tvRightText.text = user.username
                    val headerIcon = bindWeixinView.ivRightIcon
                    val logoUrl = user.avatarUrl
                    if (logoUrl.isNotEmpty()) {
                        try {
                            if (logoUrl.isNotEmpty()) {
                                Picasso.get().load(Uri.parse(logoUrl)).fit().into(headerIcon)
                            }
                        } catch (e: Exception) {
                            ElretoLog.e(TAG, e.message)
                        }
                    }
                }
                // Unlike the checks in onViewCreated, the button is enabled here without testing
                // the uid.
                if (this@SystemSettingsFragment::logoutButton.isInitialized) {
                    // 该退出登录按钮可点击
                    logoutButton.isClickable = true
                    logoutButton.isEnabled = true
                }
            }
        }
    }

    /**
     * Removes the listener added in onViewCreated, so login events stop reaching this fragment
     * once it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        Bus.getInstance().removeListener(listener)
    }


    /** Callbacks arrive on OkHttp's threads: the tip is shown on the main one, if still attached. */
    private fun showLongTipOnUiThread(resId: Int, vararg formatArgs: Any?) {
        CommonThread.runOnUiThread {
            // When the fragment is no longer attached, the tip is dropped instead of needing a
            // context.
            val ctx = context ?: return@runOnUiThread
            Toast.makeText(ctx, ctx.getString(resId, *formatArgs), Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Tag used for every log line from this fragment.
         */
        private const val TAG = "SystemSettingsFragment"
    }
}
