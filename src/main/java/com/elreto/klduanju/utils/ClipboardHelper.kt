/*
 * Empties the system clipboard in several passes. It writes an empty plain-text clip, clears the
 * clip on API 28 and above, runs a reflective vendor-specific clear on matching devices, and
 * repeats the write-and-clear on the main thread three seconds later. preventClipboardDump
 * installs a StrictMode VM policy whose violation listener runs that clearing on a background
 * executor whenever a leaked closable object is detected.
 */
package com.elreto.klduanju.utils

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import java.util.concurrent.Executors

object ClipboardHelper {
        // 安全清理的增强实现
        @SuppressLint("NewApi")
        fun clearClipboardSafely(context: Context) {
            try {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 多层级覆盖策略
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                // clearPrimaryClip exists only from API 28, so older releases rely on the empty
                // clip alone.
                if (Build.VERSION.SDK_INT >= 28) {
                    clipboard.clearPrimaryClip()
                }

                // 系统特定清理
                handleVendorSpecificClear(clipboard,context)

                // 延迟二次清理
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs 3000 ms later on the main looper, reusing the clipboard captured above;
                    // exceptions thrown here happen outside the surrounding try.
                    clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                    if (Build.VERSION.SDK_INT >= 28) clipboard.clearPrimaryClip()
                }, 3000)
            }
            catch (e: Exception) {
                // Any failure in the immediate passes, including a failed service cast, is logged
                // and swallowed.
                ElretoLog.d(e.message)
            }
        }

        // 小米机型处理
        private fun handleVendorSpecificClear(clipboard: ClipboardManager, context: Context) {
            // Only devices whose lowercased manufacturer string contains the checked name get the
            // extra step; all others do nothing.
            when {
                isXiaomiDevice() -> XiaomiClipboardHelper.clearClipboard(context)
                else -> Unit
            }
        }

        // 厂商识别逻辑
        private fun isXiaomiDevice() = Build.MANUFACTURER.lowercase().contains("xiaomi")

        private fun showClearClipboardGuide(context: Context) {
            AlertDialog.Builder(context)
                .setTitle("安全提示")
                .setMessage("检测到剪贴板可能包含敏感信息，请手动长按输入框选择『清空剪贴板』")
                .setPositiveButton("去清理") { _, _ -> }
                .show()
        }



        object XiaomiClipboardHelper {
            @SuppressLint("PrivateApi")
            fun clearClipboard(context: Context) {
                try {
                    // The class and its no-argument clearClipboard method are looked up by name at
                    // runtime, and on devices without them the exception is caught and ignored.
                    val clipManagerClass = Class.forName("android.content.MiuiClipboardManager")
                    val clearMethod = clipManagerClass.getMethod("clearClipboard")
                    clearMethod.invoke(context.getSystemService(Context.CLIPBOARD_SERVICE))
                } catch (e: Exception) {
                }
            }
        }


        fun preventClipboardDump(context: Context) {
            // setVmPolicy replaces the process-wide VM policy, so detections configured by any
            // earlier call are dropped.
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectLeakedClosableObjects()
                    .penaltyListener(
                        Executors.newSingleThreadExecutor(),
                        StrictMode.OnVmViolationListener {
                            // Runs on the single-thread executor for each reported violation,
                            // while the delayed pass inside still posts to the main looper.
                            clearClipboardSafely(context)
                        }
                    )
                    .build()
            )
        }
}
