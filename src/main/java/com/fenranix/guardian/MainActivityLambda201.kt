package com.fenranix.guardian

import android.view.View
import android.widget.FrameLayout
import java.util.LinkedHashSet
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * The BooleanRef and both sets are shared by reference, so any change made in lambda201Click is
 * seen by every holder.
 */
class MainActivityLambda201(private val flag: Ref.BooleanRef,
    private val activity: MainActivity,
    private val layout: FrameLayout,
    private val target: View,
    private val callback: Function0<*>,
    private val set: LinkedHashSet<*>,
    private val set2: LinkedHashSet<*>,
    private val callback2: Function0<*>) : View.OnClickListener {
    override fun onClick(view: View) = MainActivity.lambda201Click(flag, activity, layout, target, callback, set, set2, callback2, view)
}
