// Stand-in for the Mapbox map renderer (com.mapbox.mapboxsdk.*): only the members that
// NativeLocationMapPanel calls. It draws no tiles; it keeps what the panel adds (polygons,
// polylines, markers, the camera) so that a run can read what was drawn.
package com.mapbox.mapboxsdk

import android.content.Context

object Mapbox {
    var context: Context? = null
        private set

    fun getInstance(context: Context): Mapbox {
        this.context = context
        return this
    }
}
