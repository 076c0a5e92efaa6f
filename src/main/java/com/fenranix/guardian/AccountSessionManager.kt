/*
 * Reacts to API responses that report a session error by clearing the stored preferences and
 * opening AuthActivity in a fresh task. initialize must run first, because invalidateSession does
 * nothing until appContext is set.
 */
package com.fenranix.guardian

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object AccountSessionManager {
    private const val PREFS = "parent_guardian"
    private val SESSION_ERRORS = setOf(
        "missing_account_token",
        "invalid_account_token",
        "login_required",
        "account_login_required",
        "session_expired",
    )
    private val redirecting = AtomicBoolean(false)

    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    fun handleApiResponse(response: JSONObject): JSONObject {
        val error = response.optString("error")
        // A response with ok set to true passes through untouched, even if it also carries one of
        // these errors.
        if (!response.optBoolean("ok") && error in SESSION_ERRORS) {
            invalidateSession()
        }
        return response
    }

    fun invalidateSession() {
        val context = appContext ?: return
        // Only the first caller gets past this check while a redirect is pending. The flag resets
        // 1200 ms after the activity starts, so a burst of failing responses triggers a single
        // redirect.
        if (!redirecting.compareAndSet(false, true)) return

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "登录已失效，请重新登录", Toast.LENGTH_LONG).show()
            val intent = Intent(context, AuthActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            context.startActivity(intent)
            Handler(Looper.getMainLooper()).postDelayed({ redirecting.set(false) }, 1200)
        }
    }
}
