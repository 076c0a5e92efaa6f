package com.fenranix.guardian

import kotlin.jvm.internal.Ref

/**
 * Runnable that forwards both refs, the text and the flag to MainActivity.lambda142Run.
 */
class MainActivityLambda142(private val ref: Ref.ObjectRef<*>,
    private val text: String?,
    private val flag: Boolean,
    private val activity: MainActivity,
    private val ref2: Ref.ObjectRef<*>) : Runnable {
    override fun run() = MainActivity.lambda142Run(ref, text, flag, activity, ref2)
}
