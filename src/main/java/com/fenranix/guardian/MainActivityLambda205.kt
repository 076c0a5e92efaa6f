package com.fenranix.guardian

/**
 * Runnable that forwards six nullable strings, in this order, to MainActivity.lambda205Run.
 */
class MainActivityLambda205(private val activity: MainActivity,
    private val text1: String?,
    private val text2: String?,
    private val text3: String?,
    private val text4: String?,
    private val text5: String?,
    private val text6: String?) : Runnable {
    override fun run() = MainActivity.lambda205Run(activity, text1, text2, text3, text4, text5, text6)
}
