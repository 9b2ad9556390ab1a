/*
 * Checks whether a newer app version exists, downloads its APK through the system DownloadManager
 * and hands it to the package installer after an optional MD5 check. checkUpdate reads the cached
 * update response from SecurePreferences. It asks DiscuzAPI only when forced, when there is no
 * cache or when the cached version is not newer; agreeing in its dialog calls startDownload.
 * startDownload does one of three things: reports progress of an earlier download, installs a file
 * already on disk, or enqueues a new download whose one-shot receiver calls installApk. The id
 * stored under "download_id" links these calls across app sessions, and every place builds the APK
 * file name from the response's name and version in the same way.
 */
package com.elreto.klduanju.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.Gravity
import android.widget.Toast

import androidx.core.content.FileProvider

import com.elreto.klduanju.R
import com.elreto.klduanju.views.CustomDialog
import com.elreto.klduanju.views.InfoTipDialog
import com.google.gson.Gson

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.MessageDigest

import kotlinx.coroutines.delay

/**
 * The context supplies resources, preferences, DownloadManager and FileProvider uris, and is used
 * to register the completion receiver and start the installer.
 */
class AppUpdateHelper(private val context: Context) {
    /**
     * Returns the installed package's versionName, which checkUpdate compares against the cached
     * or server version.
     */
    fun getCurrentVersion(): String {
        val packageInfo =
            context.packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.versionName
    }

    /**
     * Parameters: showUpdateDialog controls whether a newer cached version is shown at all, and
     * enableIgnoreUpdate controls whether the dialog's cancel button records a skip. When the
     * cached version is newer, the server is not contacted and checkNewCallback is not called.
     */
    fun checkUpdate(
        checkNewCallback : DiscuzAPI.Callback?,
        forceFromServer: Boolean,
        showUpdateDialog: Boolean,
        showAlreadyLatestDialog: Boolean,
        enableIgnoreUpdate: Boolean
    ) {
        val currVersion = getCurrentVersion()
        if (forceFromServer) {//Forcibly ignore the local cache, directly request the server.
            DiscuzAPI.checkNewAppVersion(context, currVersion, showUpdateDialog, showAlreadyLatestDialog, checkNewCallback)
            return
        }
        // Preferences that are not ready cannot hold a cache, so the server is asked instead.
        if (!SecurePreferences.isInited()) {
            DiscuzAPI.checkNewAppVersion(context, currVersion, showUpdateDialog, showAlreadyLatestDialog, checkNewCallback)
            return
        }
        val localUpdateContent = SecurePreferences.getJsonStr("check_new_app")
        if (localUpdateContent == null) {
            DiscuzAPI.checkNewAppVersion(context, currVersion, showUpdateDialog, showAlreadyLatestDialog, checkNewCallback)
            return
        }
        try {
            // Malformed JSON or a failing comparison throws, and the exception is only logged
            // below.
            val response = Gson().fromJson(localUpdateContent, AppUpdateResponse::class.java)
            val newVersion = response.version
            var isIgnoredNewVersion = false
            val versionDesc = response.versionDesc ?: ""
            if (AppUtil.compareVersions(newVersion, currVersion) > 0) {//A version the user chose to skip is not offered again.
                // The key is per version, e.g. "ignore_app_update1.3.0", so skipping one release
                // does not hide the next one.
                val ignoreNewVersionKey = "ignore_app_update" + newVersion
                val hasIgnoredNewVersionTips = SecurePreferences.getBoolean(ignoreNewVersionKey, false)
                isIgnoredNewVersion = if (enableIgnoreUpdate) {//manual check updates are not allowed to be ignored.
                    hasIgnoredNewVersionTips
                } else {
                    false
                }
                if (!isIgnoredNewVersion && showUpdateDialog) {//Check updates manually, same version will still be displayed.
                    val customItem = CustomDialog.CustomItem()
                    customItem.title = context.getString(R.string.custom_dialog_app_update_title)
                    customItem.detailText = versionDesc
                    if (enableIgnoreUpdate) {
                        customItem.cancelTitle = context.getString(R.string.custom_dialog_app_update_ignore_title)
                    } else {
                        customItem.cancelTitle = context.getString(R.string.custom_dialog_app_update_cancel_title)
                    }
                    customItem.ensureTitle = context.getString(R.string.custom_dialog_app_update_ensure_title)
                    // Dialog creation is posted to the UI thread so checkUpdate can be called from
                    // a background thread.
                    CommonThread.runOnUiThread {
                        val customDialog = CustomDialog(context, customItem, Gravity.CENTER)
                        // For automatic checks, cancel stores the skip flag read above. For manual
                        // checks it only closes the dialog.
                        customDialog.setDisagreeListener {
                            if (enableIgnoreUpdate) {
                                SecurePreferences.putBoolean(ignoreNewVersionKey, true)
                            }
                            customDialog.dismiss()
                        }
                        customDialog.setAgreeListener {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Only supported on Android O and above
                                startDownload(response)
                            }
                        }
                        customDialog.show()
                    }
                }
            } else {
                // The cache is not newer, e.g. it still holds the version just installed, so fresh
                // data is requested from the server.
                DiscuzAPI.checkNewAppVersion(context, currVersion, showUpdateDialog, showAlreadyLatestDialog, checkNewCallback)
            }
        } catch (error: Exception) {
            ElretoLog.d(error.message)
        }
    }

    /**
     * Decides between showing progress, installing a file already present, and enqueuing a new
     * download, all keyed on the same destination file.
     */
    fun startDownload(updateInfo: AppUpdateResponse) {
        //target storage
        val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // For name "App" and version "1.2.0" this gives "Appv1.2.0.apk" in the app's external
        // Downloads directory.
        val destinationFileName = "${updateInfo.name}v${updateInfo.version}.apk"
        val destinationFile = File(downloadDir, destinationFileName)
        //DownloadManager
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        //target file exist
        if (destinationFile.exists()) {
            //download task exsit
            if (SecurePreferences.isInited()) {
                // -1 means no download was recorded, so an existing file goes straight to
                // installation.
                val prefDownloadId = SecurePreferences.getLong("download_id", -1)
                if (prefDownloadId >=0 ) {//has download id
                    // Returns 0..99 while running, 100 when done, -1 after a failure and -2 when
                    // DownloadManager has no such entry.
                    val percent = checkCurrDownloadProgress(downloadManager, prefDownloadId, destinationFile)
                    if (percent >=0 && percent < 100) {//ongoing
                        val info = context.getString(R.string.custom_dialog_app_update_downloading_tip, percent)
                        InfoTipDialog(context, info, 3).show()
                        return
                    } else if (percent < 0) {//failed to download, clear download id
                        // The -1 path in checkCurrDownloadProgress has already deleted the file,
                        // so the recursive call below takes the enqueue branch. For -2 the file
                        // stays and falls through to installation.
                        SecurePreferences.removeLong("download_id")
                        if (!destinationFile.exists()) {
                            startDownload(updateInfo)
                            return
                        }
                    }
                }
            }

            //normal install
            val apkUri = FileProvider.getUriForFile(context,
                context.packageName + ".fileprovider",//Authorities
                File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${updateInfo.name}v${updateInfo.version}.apk")
            )
            // Reached for 100, -2, a missing id or uninitialised preferences.
            installApk(apkUri, updateInfo, destinationFile)
        } else {
            //Not downloaded yet, start download.
            val info = context.getString(R.string.custom_dialog_app_update_ensure_tip)
            InfoTipDialog(context, info, 2).show()
            val downloadUri = Uri.parse(updateInfo.downloadUrl)
            val request = DownloadManager.Request(downloadUri)
            request.setTitle(context.getString(R.string.notification_bar_app_update_title))
            request.setDescription(context.getString(R.string.notification_bar_app_update_description))
            // The same name as destinationFile, so a later call finds the finished file through
            // destinationFile.exists().
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "${updateInfo.name}v${updateInfo.version}.apk")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            request.setMimeType("application/vnd.android.package-archive")

            val downloadId = downloadManager.enqueue(request)//Return download id
            // Persisting the id lets a later startDownload, even in a new process, query this
            // download's progress.
            if (SecurePreferences.isInited()) {
                SecurePreferences.putLong("download_id", downloadId)
            }

            //register broadcastrecriver
            val downloadCompleteReceiver = object : BroadcastReceiver() {//anonymous class
                override fun onReceive(context: Context?, intent: Intent?) {
                    // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so only the id
                    // enqueued above is handled.
                    if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {//The download task is complete.
                        var destinationFile: File? = null
                        if(context != null) {
                            // Returns null unless DownloadManager reports the download as
                            // successful.
                            destinationFile = queryDownloadedApk(context, downloadId)//download file
                        }
                        if (SecurePreferences.isInited()) {
                            SecurePreferences.removeLong("download_id")
                        }
                        // This is null for a download that did not succeed, in which case
                        // installApk builds the FileProvider uri itself.
                        val apkUri: Uri? = downloadManager.getUriForDownloadedFile(downloadId)
                        // Unregistering through the context that registered the receiver makes it
                        // fire at most once per enqueue.
                        this@AppUpdateHelper.context.unregisterReceiver(this)
                        installApk(apkUri, updateInfo, destinationFile)
                    }
                }
            }
            context.registerReceiver(downloadCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
    }

    /**
     * apkUri may be null. apkFile is used only to delete a corrupt download so the next
     * startDownload fetches it again.
     */
    internal fun installApk(apkUri: Uri?, updateInfo: AppUpdateResponse, apkFile: File?) {
        // Falls back to the FileProvider uri for the standard destination name, which needs the
        // "<package>.fileprovider" authority.
        val installUri = apkUri ?: FileProvider.getUriForFile(context, context.packageName + ".fileprovider",
            File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${updateInfo.name}v${updateInfo.version}.apk"))
        val installIntent = Intent().apply {
            // NEW_TASK lets a non-Activity context start the installer. READ_URI_PERMISSION lets
            // it read the content uri.
            this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setAction(Intent.ACTION_VIEW)
            setDataAndType(installUri, "application/vnd.android.package-archive")
        }
        try {
            val expectedMd5 = updateInfo.apkMD5
            // With no MD5 in the response, the APK is installed without a check.
            if (!expectedMd5.isNullOrBlank() && !md5Matches(installUri, expectedMd5)) {
                ElretoLog.d("AppUpdateHelper", "apk checksum mismatch")
                if (apkFile?.exists() == true) {
                    apkFile.delete()
                }
                // The default-named file is deleted as well, because apkFile may be null or point
                // elsewhere.
                val defaultFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${updateInfo.name}v${updateInfo.version}.apk")
                if (defaultFile.exists()) {
                    defaultFile.delete()
                }
                Toast.makeText(context, "AppUpdateHelper apk checksum mismatch", Toast.LENGTH_LONG).show()
                return
            }
            context.startActivity(installIntent)
        } catch (e:Exception) {
            // Catches failures from opening the stream for hashing as well as from starting the
            // installer.
            ElretoLog.d("AppUpdateHelper", e.message)
            Toast.makeText(context, "AppUpdateHelper exception = " + e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Hashes the content behind the uri in 8192-byte chunks. A null stream counts as a mismatch,
     * which makes installApk delete the files.
     */
    private fun md5Matches(uri: Uri, expected: String): Boolean {
        val digest = MessageDigest.getInstance("MD5")
        val input = context.contentResolver.openInputStream(uri) ?: return false
        input.use { stream ->
            val buffer = ByteArray(8192)
            var read = stream.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = stream.read(buffer)
            }
        }
        // Each digest byte becomes two lowercase hex digits, e.g. 0x0f gives "0f" and -1 gives
        // "ff", so the 16-byte MD5 yields 32 characters.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // Trimming and ignoring case let an uppercase or padded server value still match.
        return actual.equals(expected.trim(), ignoreCase = true)
    }

    /**
     * Returns null when the id is -1, when there is no successful entry for it, or when its local
     * uri is empty.
     */
    fun queryDownloadedApk(context: Context, downloadId: Long): File? {
        var targetApkFile: File? = null
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        if (downloadId != -1L) {
            val query = DownloadManager.Query()
            query.setFilterById(downloadId)
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)
            val cursor: Cursor? = downloadManager.query(query)
            if (cursor != null) {
                if (cursor!!.moveToFirst()) {
                    val downloadFileLocalUri: String =
                        cursor!!.getString(cursor!!.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    if (!TextUtils.isEmpty(downloadFileLocalUri)) {
                        // COLUMN_LOCAL_URI holds a file uri; only its path is kept to build a
                        // File.
                        val path = Uri.parse(downloadFileLocalUri).path
                        if (path != null) {
                            targetApkFile = File(path)
                        }
                    }
                }
                cursor.close()
            }
        }
        return targetApkFile
    }

    private fun encodeGB(string: String): String {
        var string = string
        var split = string.split("/".toRegex())
            .toTypedArray()
        var i = 1
        val length = split.size
        while (i < length) {
            try {
                split[i] = URLEncoder.encode(split[i], "GB2312")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            split[0] = split[0] + "/" + split[i]
            i++
        }
        string = split[0].replace("\\+".toRegex(), "%20") //编码filePath后，使用"+"来代替了" "，这是不需要的，所以还需要将"+"换成"%20"
        return string
    }

    /**
     * Suspends and polls every 500 ms until the download leaves pending or running. It returns
     * true on success. Any other status, or a vanished entry, deletes the file, removes the
     * download and returns false.
     */
    suspend fun checkDownloadProgress(manager: DownloadManager, downloadId: Long, file: File) : Boolean{
        while (true) {//while
            val query = DownloadManager.Query()
            query.setFilterById(downloadId)
            val cursor = manager.query(query)
            if (cursor.moveToFirst()) {
                val downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val progress = downloadedBytes * 100 / totalBytes
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                cursor.close()
                if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                    // still downloading, poll again
                    delay(500)
                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {//Complete
                    return true
                } else {// failure
                    if (file.exists()) {
                        file.delete()
                    }
                    manager.remove(downloadId)
                    return false
                }
            } else {
                // No row means DownloadManager no longer knows this id, so the partial file and
                // entry are cleared.
                cursor.close()
                if (file.exists()) {
                    file.delete()
                }
                manager.remove(downloadId)
                return false
            }
        }
    }

    /**
     * Takes a single snapshot without waiting, unlike checkDownloadProgress.
     */
    fun checkCurrDownloadProgress(manager: DownloadManager, downloadId: Long, file: File?) : Int{
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor = manager.query(query)
        if (cursor.moveToFirst()) {
            val downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // The product is formed as a Long before division, e.g. 3,000,000 of 12,000,000 bytes
            // gives 300,000,000 / 12,000,000 = 25.
            val progress = (downloadedBytes * 100 / totalBytes).toInt()
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            cursor.close()
            if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {// still downloading
                return progress
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {//Complete
                return 100
            } else {// failure
                // On failure the file is deleted before returning -1; startDownload relies on this
                // to decide whether to download again.
                if (file?.exists() == true) {
                    file.delete()
                }
                if (SecurePreferences.isInited()) {
                    SecurePreferences.removeString("download_id")
                }
                manager.remove(downloadId)
                return -1
            }
        } else {
            cursor.close()
            // -2 leaves the file and stored id untouched.
            return -2
        }
    }
}
