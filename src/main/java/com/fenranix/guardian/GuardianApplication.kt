/*
 * Starts app-wide services when the process is created: crash reporting first, then the account
 * session manager, which is still initialized if crash reporting setup fails.
 */
package com.fenranix.guardian

import android.app.Application
import android.util.Log
import com.tencent.bugly.crashreport.CrashReport

class GuardianApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // 关闭 SDK 调试模式；初始化失败只记录日志。
        runCatching {
            CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
        }.onFailure { error ->
            Log.e("ParentBugly", "Bugly initialization failed", error)
        }
        AccountSessionManager.initialize(this)
    }
}
