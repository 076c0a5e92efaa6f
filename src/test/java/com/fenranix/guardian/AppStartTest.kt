/*
 * Drives the app's launch under Robolectric. The splash shows an image, waits, then opens
 * MainActivity. MainActivity, with no saved session, opens the sign-in screen. The test advances
 * the clock with idle to check the timing, then shows that a tap skips the wait.
 */
package com.fenranix.guardian

import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppStartTest : Harness() {
    @Test
    fun splashLeadsToMainAndSignedOutToAuth() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val image = splash.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as ImageView }
        assertNotNull(image.drawable)
        // After 1400 ms the splash is still up, and 100 ms more crosses the hand-off, so the delay
        // lies between 1400 and 1500 ms.
        idle(1400)
        assertFalse(splash.isFinishing)
        idle(100)
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(splash.isFinishing)

        val tapped = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        tapped.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) }.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(tapped).nextStartedActivity.component?.className)

        // MainActivity is built from the splash's intent. Signed out, it starts AuthActivity
        // without finishing itself, so it stays underneath.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(AuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertFalse(main.isFinishing)
    }
}
