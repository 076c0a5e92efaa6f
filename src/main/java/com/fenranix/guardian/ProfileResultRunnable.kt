package com.fenranix.guardian

/**
 * Runnable that forwards the profile's six nullable strings, in this order, to
 * MainActivity.applyProfile.
 */
class ProfileResultRunnable(private val activity: MainActivity,
    private val displayName: String?,
    private val maskedPhone: String?,
    private val phone: String?,
    private val membership: String?,
    private val referral: String?,
    private val error: String?) : Runnable {
    override fun run() = MainActivity.applyProfile(activity, displayName, maskedPhone, phone, membership, referral, error)
}
