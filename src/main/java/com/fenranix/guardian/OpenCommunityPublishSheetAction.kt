/*
 * Callback that opens the activity's community publish sheet when invoked.
 */
package com.fenranix.guardian

internal class OpenCommunityPublishSheetAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openCommunityPublishSheet()
    }
}
