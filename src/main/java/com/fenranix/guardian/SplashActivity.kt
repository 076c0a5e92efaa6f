/*
 * Shows a full-screen branded image and then opens MainActivity, either after SPLASH_MS through a
 * delayed runnable or earlier when the image is tapped. Both paths go through openMain, whose
 * launched flag and lifecycle checks let the navigation happen only once. The pending runnable is
 * removed both on navigation and in onDestroy, so it cannot fire after the activity is gone.
 * showFullscreen layers cutout, insets-controller and legacy flag settings according to the API
 * level.
 */
package com.fenranix.guardian

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView

class SplashActivity : Activity() {

    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread, where startActivity
     * and finish are called.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance is kept so that removeCallbacks can match and cancel exactly the
     * task that was posted.
     */
    private val launchTask = Runnable { openMain() }
    private var launched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val imageView = ImageView(this).apply {
            setImageResource(R.drawable.splash_parent)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFFB0FEE4.toInt(), 0xFF2E8F4A.toInt()),
            )
            contentDescription = "示例家长守护助手"
            setOnClickListener { openMain() }
        }
        setContentView(imageView)
        showFullscreen()

        handler.postDelayed(launchTask, SPLASH_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(launchTask)
        super.onDestroy()
    }

    private fun openMain() {
        // A tap and the timer can both reach this point; the flag and the finishing/destroyed
        // checks make any later call a no-op.
        if (launched || isFinishing || isDestroyed) return
        launched = true
        handler.removeCallbacks(launchTask)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        // Called right after finish so that the switch to MainActivity uses a fade instead of the
        // default animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun showFullscreen() {
        // From API 28, the window may draw into the short-edge display cutout, so the image also
        // covers the notch area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Hidden bars come back only temporarily when the user swipes from the edge.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // The deprecated flags are applied at every API level, including R and above, on top of
        // the insets-controller settings.
        @Suppress("DEPRECATION")
        run {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
            )
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = 0xFF168A4D.toInt()
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        }
    }

    companion object {
        private const val SPLASH_MS = 1500L
    }
}
