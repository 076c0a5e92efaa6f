/*
 * Zero-argument callback that runs the activity's connectivity check whenever it is invoked.
 */
package com.fenranix.guardian

internal class CheckConnectivityAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.checkConnectivity()
    }
}
