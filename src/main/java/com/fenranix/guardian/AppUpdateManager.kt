/*
 * Checks a remote JSON endpoint for a newer app version and shows an update prompt on the calling
 * Activity. check runs fetchUpdate on a background thread, then returns to the UI thread to
 * compare the result with the installed version code and call showUpdateDialog or showResult. The
 * singleton keeps shared state: the checking flag allows one fetch at a time, activeDialog tracks
 * the single visible prompt, and shownVersionCode suppresses repeated automatic prompts. The
 * download link is validated when the response is parsed and again before an ACTION_VIEW intent
 * opens it.
 */
package com.fenranix.guardian

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object AppUpdateManager {
    private const val CHECK_URL = "https://updates.example/app-update/check.php?app=parent"
    private const val DOWNLOAD_HOST = "updates.example"

    private data class UpdateInfo(
        val enabled: Boolean,
        val versionCode: Long,
        val versionName: String,
        val forceUpdate: Boolean,
        val title: String,
        val changelog: String,
        val downloadUrl: String
    )

    /**
     * Set by compareAndSet in check and cleared on the UI thread once the result arrives, so at
     * most one fetch runs at a time.
     */
    private val checking = AtomicBoolean(false)
    @Volatile
    private var activeDialog: AlertDialog? = null
    /**
     * Version code of the last prompt shown, with 0 meaning none yet; it is read only to skip
     * automatic, non-forced re-prompts.
     */
    @Volatile
    private var shownVersionCode = 0L

    val isPromptVisible: Boolean
        get() = activeDialog?.isShowing == true

    fun check(activity: Activity, manual: Boolean) {
        // A call made while a check is in flight returns at once, and only a manual call gets a
        // toast.
        if (!checking.compareAndSet(false, true)) {
            if (manual) Toast.makeText(activity, "正在检查更新", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            // runCatching turns network, HTTP, JSON and URL-validation errors into a failure
            // result instead of letting them end the thread.
            val result = runCatching { fetchUpdate() }
            activity.runOnUiThread {
                checking.set(false)
                // The flag is cleared before this check, so a finished activity does not block the
                // next check.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                result.onSuccess { info ->
                    val currentVersion = currentVersionCode(activity)
                    // For example, version_code 42 against installed 41 shows the prompt, while 41
                    // or a disabled config reaches the up-to-date message only on manual checks.
                    if (info.enabled && info.versionCode > currentVersion) {
                        showUpdateDialog(activity, info, manual)
                    } else if (manual) {
                        showResult(activity, "已是最新版本", "当前版本 ${currentVersionName(activity)}，暂无可用更新。")
                    }
                }.onFailure { error ->
                    if (manual) showResult(activity, "检查失败", error.message ?: "请检查网络后重试")
                }
            }
        }.start()
    }

    private fun fetchUpdate(): UpdateInfo {
        val connection = URL(CHECK_URL).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 7000
            connection.readTimeout = 7000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            // A null stream becomes an empty string through orEmpty, and a non-2xx body is read
            // but then discarded by the throw below.
            val response = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(StandardCharsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (code !in 200..299) {
                throw IllegalStateException("服务器返回 HTTP $code")
            }
            val json = JSONObject(response)
            // A missing "ok" key reads as false, so the response must set it explicitly.
            if (!json.optBoolean("ok")) {
                throw IllegalStateException("更新配置暂不可用")
            }
            val downloadUrl = json.optString("download_url")
            // Validating here makes a bad link fail the whole check before any dialog is built.
            validateDownloadUrl(downloadUrl)
            return UpdateInfo(
                enabled = json.optBoolean("enabled", true),
                versionCode = json.optLong("version_code", 0L),
                versionName = json.optString("version_name", "新版本"),
                forceUpdate = json.optBoolean("force_update", false),
                title = json.optString("title", "发现新版本"),
                changelog = json.optString("changelog", "修复已知问题，优化使用体验。"),
                downloadUrl = downloadUrl
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun showUpdateDialog(activity: Activity, info: UpdateInfo, manual: Boolean) {
        // Automatic checks show a non-forced version once per process, while manual checks and
        // forced updates always prompt.
        if (!manual && !info.forceUpdate && shownVersionCode == info.versionCode) return
        // Only one prompt is kept, so a visible earlier one is closed first.
        activeDialog?.takeIf { it.isShowing }?.dismiss()
        shownVersionCode = info.versionCode
        val message = buildString {
            append("最新版本：").append(info.versionName)
            append("\n\n")
            append(info.changelog.trim())
            if (info.forceUpdate) append("\n\n此版本需要更新后才能继续使用。")
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(info.title.ifBlank { "发现新版本" })
            .setMessage(message)
            .setPositiveButton("立即更新", null)
        if (!info.forceUpdate) builder.setNegativeButton("稍后再说", null)
        val dialog = builder.create()
        dialog.setCancelable(!info.forceUpdate)
        dialog.setCanceledOnTouchOutside(!info.forceUpdate)
        dialog.setOnDismissListener {
            // The identity check stops an older dialog's dismissal from clearing the reference to
            // the dialog that replaced it.
            if (activeDialog === dialog) activeDialog = null
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A forced-update dialog stays open after the link opens, and any dialog stays
                // open when opening fails.
                if (openDownload(activity, info.downloadUrl) && !info.forceUpdate) dialog.dismiss()
            }
        }
        activeDialog = dialog
        dialog.show()
    }

    private fun showResult(activity: Activity, title: String, message: String) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun openDownload(activity: Activity, downloadUrl: String): Boolean {
        return try {
            validateDownloadUrl(downloadUrl)
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
            true
        } catch (_: Throwable) {
            Toast.makeText(activity, "无法打开下载地址，请稍后重试", Toast.LENGTH_LONG).show()
            false
        }
    }

    // Only HTTPS links under /downloads/ on the update host are accepted.
    private fun validateDownloadUrl(value: String) {
        val uri = Uri.parse(value)
        if (uri.scheme != "https" || uri.host != DOWNLOAD_HOST || !uri.path.orEmpty().startsWith("/downloads/")) {
            throw IllegalStateException("下载地址不安全")
        }
    }

    private fun currentVersionCode(context: Context): Long {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28, and older releases only expose the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    private fun currentVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "-"
    }
}
