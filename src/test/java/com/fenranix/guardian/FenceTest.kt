/*
 * Drives the fence tab of MainActivity against the test server: fenceTab signs in, pairs two
 * children, optionally reports a location and opens the tab, and chooseCenter then picks the fence
 * centre from the centre dialog. The tests check what the app sent by reading the child's state or
 * command queue back from the server. They count the red fence outline on the map through
 * fenceCircles. pairedChild makes each new child current, so the second child is the one selected,
 * and the location and the saved fence belong to children[1].
 */
package com.fenranix.guardian

import android.app.AlertDialog
import com.mapbox.mapboxsdk.maps.MapView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FenceTest : Harness() {
    /**
     * Tokens of the two paired children in pairing order, set by fenceTab; index 1 is the child
     * selected when the tab opens.
     */
    private lateinit var children: List<String>

    private fun fenceTab(member: Boolean = true, located: Boolean = true): MainActivity {
        val account = signedIn().getString("account_token")
        children = listOf(pairedChild(account, "小红"), pairedChild(account, "小明"))
        // Only the second child gets a location because it is the current one at start; located =
        // false leaves the centre dialog with no known position.
        if (located) report(children[1], JSONObject().put("location", JSONObject().put("latitude", 31.2304).put("longitude", 121.4737)))
        val main = startApp().get()
        // Waits for the child status and the account phone, so the tab is opened with both already
        // loaded.
        waitUntil { main.childStatus != null && main.accountPhoneFull.isNotBlank() }
        // Only a test may make an account a member: the billing stand-in never does.
        if (member) prefs.edit().putString("membership_status", JSONObject().put("active", true).toString()).commit()
        click(main, "电子围栏")
        return main
    }

    private fun chooseCenter(main: MainActivity, choice: Int) {
        click(main, "未选择围栏中心")
        // Item 0 takes the child's reported location and item 1 switches to picking on the map, as
        // the tests that call this show.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(choice)
        idle()
    }

    /**
     * Only polygons with the fence's red stroke colour are counted, so other polygons on the map
     * do not affect the result.
     */
    private fun fenceCircles(main: MainActivity) = (main.mapPanel!!.getChildAt(0) as MapView).map.polygons.count { it.strokeColor == 0xCCE93E45.toInt() }

    @Test
    fun aMemberSetsAFenceOnTheChildsLocation() {
        val main = fenceTab()
        // The radius choices appear in this order, and no other shown text ends in 米 or 公里.
        assertEquals(listOf("100米", "200米", "500米", "1公里"), screenTexts(main).filter { it.endsWith("米") || it.endsWith("公里") })
        chooseCenter(main, 0)
        // The centre is shown with five decimals, so 31.2304 becomes 31.23040.
        assertTrue("纬度 31.23040，经度 121.47370" in screenTexts(main))
        click(main, "500米")
        click(main, "保存")
        waitForToast("电子围栏已保存")
        val fence = childState(children[1]).getJSONObject("geofence")
        assertEquals(500, fence.getInt("radius_m"))
        assertEquals(31.2304, fence.getDouble("latitude"), 1e-9)
        waitUntil { fenceCircles(main) == 1 }
        // Reopening the tab shows the saved fence as the centre instead of the unset prompt.
        click(main, "电子围栏")
        assertTrue("已保存的围栏中心" in screenTexts(main))
    }

    @Test
    fun theCentreCanBePickedByALongPressOnTheMap() {
        val main = fenceTab(located = false)
        chooseCenter(main, 1)
        assertEquals("请在地图目标位置长按，选中后会继续设置围栏", toast())
        // The centre dialog is closed so that the map itself can take the long press.
        assertTrue(main.openOverlays().isEmpty())
        idle()
        main.mapPanel!!.getChildAt(0).performLongClick()
        assertTrue("地图上选择的位置" in screenTexts(main))
        click(main, "保存")
        waitForToast("电子围栏已保存")
        assertEquals(39.9, childState(children[1]).getJSONObject("geofence").getDouble("latitude"), 0.01)
    }

    @Test
    fun switchingChildAndSavingWithoutACentre() {
        val main = fenceTab(located = false)
        click(main, "更换")
        click(main, "小明")
        // Choosing the child that is already current only shows a toast.
        assertEquals("当前已经是 小明", toast())
        click(main, "更换")
        click(main, "小红")
        waitUntil { "孩子：小红" in screenTexts(main) }
        // parentToken follows the selection, so a save would now go to the first child.
        assertEquals(children[0], main.parentToken)
        click(main, "保存")
        assertEquals("请先获取孩子位置或在地图上选择位置", toast())
        // Saving without a centre keeps the fence page open and queues no command for the child.
        assertEquals(1, main.openOverlays().size)
        assertEquals(0, commands(children[0]).length())
    }

    @Test
    fun aNonMemberReachesTheMemberCentre() {
        val main = fenceTab(member = false)
        // A non-member sees no radius section and is offered the membership page instead.
        assertTrue(screenTexts(main).none { it == "围栏半径" })
        click(main, "开通会员")
        assertEquals(VipActivity::class.java.name, nextStarted(main)!!.component?.className)
    }
}
