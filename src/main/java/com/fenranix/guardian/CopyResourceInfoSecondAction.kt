/*
 * Callback that forwards the captured post's title, link name and link metadata to
 * copyResourceInfo.
 */
package com.fenranix.guardian

internal class CopyResourceInfoSecondAction(
    private val activity: MainActivity,
    private val post: MainActivity.CommunityPost
) : () -> Unit {
    override fun invoke() {
        activity.copyResourceInfo(post.title, post.linkName, post.linkMeta)
    }
}
