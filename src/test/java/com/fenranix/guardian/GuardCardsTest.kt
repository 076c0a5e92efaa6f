/*
 * Checks the guard tab's cards against data that a paired child reported: the map's point, track,
 * stay and fence, the marker fallback at a tiny density, the usage list with its all-day limit,
 * and the feed of app installs and removals. guardTab signs in, pairs one child, posts the report
 * through the server and starts the app, so each test begins with the child status loaded.
 * Timestamps are built for the current date with today(). The track uses only points from that
 * date, as the point dated 2020 in the first test shows.
 */
package com.fenranix.guardian

import com.mapbox.mapboxsdk.maps.MapView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class GuardCardsTest : Harness() {
    /**
     * Joins the current local date and the given time, e.g. today("08:00:00") ends in T08:00:00.
     */
    private fun today(time: String) = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()) + "T" + time

    private fun guardTab(data: JSONObject): Pair<MainActivity, String> {
        val account = signedIn().getString("account_token")
        val child = pairedChild(account, "小明")
        report(child, data)
        val main = startApp().get()
        waitUntil { main.childStatus != null }
        return main to child
    }

    /**
     * A history point; type "stay" together with stay_minutes marks a stop, which gets its own
     * marker.
     */
    private fun point(lat: Double, lon: Double, time: String, type: String = "move", stay: Int = 0) = JSONObject()
        .put("latitude", lat).put("longitude", lon).put("updated_at", today(time)).put("type", type).put("stay_minutes", stay)

    @Test
    fun theMapShowsThePointTheTrackTheStayAndTheFence() {
        val (main, _) = guardTab(JSONObject()
            .put("location", JSONObject().put("latitude", 31.2304).put("longitude", 121.4737).put("accuracy", 25).put("updated_at", today("10:00:00")))
            .put("location_history", JSONArray().put(point(31.22, 121.46, "08:00:00")).put(point(31.221, 121.461, "08:10:00"))
                .put(point(31.222, 121.462, "08:20:00", "stay", 40)).put(point(31.225, 121.465, "09:10:00")).put(point(31.23, 121.47, "09:40:00"))
                .put(point(31.1, 121.1, "07:00:00").put("updated_at", "2020-01-01T07:00:00")))
            .put("geofence", JSONObject().put("radius_m", 500).put("latitude", 31.23).put("longitude", 121.47)))
        val map = (main.mapPanel!!.getChildAt(0) as MapView).map
        waitUntil { map.markers.any { it.title == "孩子最近位置" } }
        // Five points dated today give four segments, so the point dated 2020 is not part of the
        // track.
        assertEquals(4, map.polylines.size)
        // The stay marker's title includes its 40 minutes.
        assertTrue(map.markers.any { it.title!!.contains("停留 40 分钟") })
        assertTrue(map.markers.any { it.title == "轨迹起点" })
        assertEquals(1, map.polygons.count { it.strokeColor == 0xCCE93E45.toInt() })
        assertTrue(NativeLocationMapPanel.engineSummary() in screenTexts(main))

        val empty = pairedChild(main.accountToken!!, "小红")
        // Selecting a child with no report clears every marker from the same map and shows the
        // empty-location text.
        main.selectChild(empty) {}
        waitUntil { main.childStatus != null }
        assertTrue(screenTexts(main).any { it.startsWith("还没有孩子的位置") })
        assertTrue(map.markers.isEmpty())
    }

    @Test
    fun withoutMarkerIconsAKnownPlaceNameRedrawsOnce() {
        // At this density a marker icon is a 0-pixel bitmap, which cannot be built: the map falls back to dots.
        val metrics = context.resources.displayMetrics
        val density = metrics.density
        metrics.density = 0.01f
        try {
            val (main, _) = guardTab(JSONObject()
                .put("location", JSONObject().put("latitude", 31.2304).put("longitude", 121.4737).put("updated_at", today("10:00:00"))))
            // Waits for the geocoder's result to be logged; a known place name makes the map draw
            // once more.
            waitUntil { ShadowLog.getLogsForTag("ChildMap").any { it.msg.startsWith("geocoder result") } }
            // The sleep and idle let that extra drawing run before the checks.
            Thread.sleep(200)
            idle()
            assertTrue((main.mapPanel!!.getChildAt(0) as MapView).map.markers.isEmpty())
            // The fallback draws no markers and logs no drawPoint failure.
            assertTrue(ShadowLog.getLogsForTag("ChildMap").none { it.msg.startsWith("drawPoint failed") })
        } finally {
            // The display metrics belong to the shared application, so the density is restored
            // even if an assertion fails.
            metrics.density = density
        }
    }

    @Test
    fun usageListsAppsByTimeAndTogglesAnAllDayLimit() {
        // The app's own package and the entry with a blank package are there to be hidden; the two
        // games tie at 600,000 ms.
        val apps = JSONArray()
            .put(JSONObject().put("package_name", "com.video").put("label", "视频").put("foreground_ms", 3_600_000))
            .put(JSONObject().put("package_name", "com.fenranix.guardian").put("label", "守护").put("foreground_ms", 9_000_000))
            .put(JSONObject().put("package_name", "com.game.b").put("label", "B游戏").put("foreground_ms", 600_000))
            .put(JSONObject().put("package_name", "com.game.a").put("label", "A游戏").put("foreground_ms", 600_000))
            .put(JSONObject().put("package_name", "").put("label", "").put("foreground_ms", 5_000_000))
        val (main, child) = guardTab(JSONObject().put("usage", JSONObject().put("total_ms", 4_800_000).put("apps", apps)
            .put("hourly", JSONArray((0 until 24).map { it * 60_000L }))))
        val texts = screenTexts(main)
        // Counting only texts below 使用报告: the video app at 3,600,000 ms comes first, the tied
        // games follow in label order, and the app's own package is hidden despite its 9,000,000
        // ms.
        assertEquals(listOf("视频", "A游戏", "B游戏"), texts.filter { it in setOf("视频", "A游戏", "B游戏", "守护") && texts.indexOf(it) > texts.indexOf("使用报告") })
        // The parent of a label's view is its row, where that app's toggle is looked up.
        val rowOf = { label: String -> find(main.window.decorView, label)!!.parent as android.view.ViewGroup }
        // Disabling for the whole day adds a time rule for the package to the child's policies.
        find(rowOf("视频"), "全天禁用")!!.performClick()
        waitForToast("已全天禁用：视频")
        val rules = childState(child).getJSONObject("control_policies").getJSONArray("app_time_rules")
        assertEquals("com.video", rules.getJSONObject(0).getString("source_package"))
        find(rowOf("视频"), "取消禁用")!!.performClick()
        waitForToast("已取消全天禁用：视频")
        // Cancelling removes the rule again, leaving an empty list.
        assertEquals(0, childState(child).getJSONObject("control_policies").getJSONArray("app_time_rules").length())
        // A blank package and the app's own package are hidden; a normal package with an empty
        // label is not.
        assertTrue(main.isHiddenUsageApp(" ", "x") && main.isHiddenUsageApp(main.packageName, "守护") && !main.isHiddenUsageApp("com.video", ""))
    }

    @Test
    fun theFeedListsEventsNewestFirstAndLimitsTheInstalls() {
        val events = JSONArray()
            .put(JSONObject().put("event_type", "installed").put("package_name", "com.game.a").put("app_name", "A游戏").put("at", today("09:00:00")))
            .put(JSONObject().put("event_type", "removed").put("package_name", "com.reader").put("app_name", "阅读").put("at", today("11:00:00")))
            .put(JSONObject().put("event_type", "installed").put("package_name", "com.game.b").put("app_name", "").put("at", today("10:00:00")))
        val (main, child) = guardTab(JSONObject().put("app_events", events))
        val feed = screenTexts(main).filter { it.startsWith("新装") || it.startsWith("卸载") }
        // Events are sorted by at, newest first: the removal at 11:00, then the installs at 10:00
        // and 09:00. An install with an empty app name shows its package name.
        assertEquals(listOf("卸载阅读", "新装com.game.b", "新装A游戏"), feed.map { it.substringBefore(" · ") })
        // The recent-installs summary lists only installs, newest first.
        assertTrue("最近新装：新装com.game.b、新装A游戏" in screenTexts(main))
        click(main, "限制新装应用")
        waitForToast("已发送：限制新装应用")
        val params = commands(child).getJSONObject(0).getJSONObject("params")
        assertEquals("app_limit", commands(child).getJSONObject(0).getString("action"))
        // The limit blocks the installed packages newest first, joined by commas; the removed app
        // is not included.
        assertEquals("com.game.b,com.game.a", params.getString("blocked_packages"))
        // After rendering again, the page shows the limit from the stored state, with the app name
        // when one is known and the package otherwise.
        main.renderCurrentTab()
        assertTrue("已限制：com.game.b、A游戏" in screenTexts(main))
    }
}
