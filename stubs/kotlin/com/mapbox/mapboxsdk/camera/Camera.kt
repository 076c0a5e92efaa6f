// Stand-in for the Mapbox camera types (see stubs/kotlin/com/mapbox/mapboxsdk/Mapbox.kt).
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

data class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(value: LatLng): Builder = apply { target = value }

        fun zoom(value: Double): Builder = apply { zoom = value }

        fun build(): CameraPosition = CameraPosition(target, zoom)
    }
}

fun interface CameraUpdate {
    fun apply(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    fun newCameraPosition(position: CameraPosition): CameraUpdate = CameraUpdate { position }

    /**
     * This keeps the current zoom and ignores padding; Mapbox picks a zoom that fits the bounds.
     */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        CameraUpdate { current -> CameraPosition(bounds.center, current.zoom) }
}
