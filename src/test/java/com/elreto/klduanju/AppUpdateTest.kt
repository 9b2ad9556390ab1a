/*
 * Drives the app's update offer through AppFlow: downloading and installing it, a corrupted
 * download, ignoring a version, an offer older than the installed app, and the settings page's
 * version check. The download helper takes DownloadManager's part itself: it fetches the request's
 * URL into the requested file, marks the request successful, serves the file behind the downloads
 * content URI for its id and broadcasts completion. Each test reaches MainActivity through toMain,
 * which first clears the static state freshProcess handles.
 */
package com.elreto.klduanju

import android.app.DownloadManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import com.elreto.klduanju.utils.SecurePreferences
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Taps 立即升级 on the start's update dialog and plays DownloadManager: fetches the URL into the file the request names, with [damage] applied. */
    private fun download(damage: (ByteArray) -> ByteArray = { it }): Pair<MainActivity, File> {
        val main = AppFlow.toMain()
        // The offer shows after a server answer, so dialog() waits for it; its release notes are
        // one TextView with a line break in it.
        val offer = AppFlow.dialog("新版本提示")!!
        assertTrue(AppFlow.texts(offer.window!!.decorView).contains("1. 新增剧场分类\n2. 修复已知问题"))
        offer.findViewById<View>(R.id.dialogCustomEnsure).performClick()
        AppFlow.idle()
        // The same id keys the request, the content URI and the completion broadcast below.
        val id = SecurePreferences.getLong("download_id", -1)
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "klduanjuv1.2.0.apk")
        assertEquals(Uri.fromFile(file), request.destination)
        // The bytes come from the URL the app asked for, and damage alters them before the app's
        // MD5 check sees them.
        file.writeBytes(damage(URL(request.uri.toString()).readBytes()))
        request.status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(app.contentResolver).registerInputStream(
            ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id), file.inputStream())
        // The broadcast plus an idle lets the app finish handling the download before the callers
        // inspect the result.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        AppFlow.idle()
        return main to file
    }

    @Test
    fun updateDownloadsChecksTheMd5AndAsksToInstall() {
        val (main, _) = download()
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun aDownloadThatFailsTheMd5IsDeletedAndNotInstalled() {
        // One appended zero byte changes the MD5, so the file is deleted, nothing starts and the
        // mismatch toast shows.
        val (main, file) = download { it + 0.toByte() }
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(file.exists())
        assertEquals("AppUpdateHelper apk checksum mismatch", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ignoreRemembersThatVersion() {
        AppFlow.toMain()
        AppFlow.dialog("新版本提示")!!.findViewById<View>(R.id.dialogCustomCancel).performClick()
        val main = AppFlow.toMain()
        val offer = AppFlow.dialog(main.getString(R.string.custom_dialog_app_update_title))!!
        // Only this second cancel, on the offer found by its string-resource title, is checked
        // against the ignore key for 1.2.0.
        offer.findViewById<View>(R.id.dialogCustomCancel).performClick()
        assertTrue(SecurePreferences.getBoolean("ignore_app_update1.2.0", false))
        AppFlow.toMain()
        // A one-second wait is enough here, as a dialog that never appears costs dialog() its
        // whole wait.
        assertNull(AppFlow.dialog(main.getString(R.string.custom_dialog_app_update_title), 1000))
    }

    @Test
    fun aStoredOfferOlderThanTheInstalledVersionIsNotShown() {
        AppFlow.toMain()
        AppFlow.dialog("新版本提示")!!.dismiss()
        // An installed 2.0 is newer than the offered 1.2.0, so the next start shows neither offer
        // title.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0"
        val main = AppFlow.toMain()
        assertNull(AppFlow.dialog(main.getString(R.string.custom_dialog_app_update_title), 1000))
        assertNull(AppFlow.dialog("新版本提示", 500))
    }

    @Test
    fun theSettingsVersionCheckSaysAlreadyLatest() {
        // An installed 1.2.0 equals the offered version, so the check reached from the 我的 tab at
        // position 4 reports it as latest.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.0"
        val main = AppFlow.toMain()
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(4)!!.view.performClick()
        AppFlow.idle(500)
        main.findViewById<View>(R.id.myinfo_system_settings).performClick()
        AppFlow.idle(500)
        main.findViewById<View>(R.id.check_new_app).performClick()
        assertNotNull(AppFlow.dialog("当前版本V1.2.0为最新版本"))
        assertNull(AppFlow.dialog("新版本提示", 500))
    }
}
