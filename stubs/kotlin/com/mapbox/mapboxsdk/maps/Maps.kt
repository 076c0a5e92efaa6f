// Stand-in for the Mapbox map view and map (see stubs/kotlin/com/mapbox/mapboxsdk/Mapbox.kt).
// The getMapAsync and setStyle callbacks run on the main looper; a long press on the MapView is
// reported to the map's long-click listeners at the camera target.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.annotations.PolygonOptions
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapboxMap)
}

class Style(val json: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var json: String = ""
            private set

        fun fromJson(value: String): Builder = apply { json = value }
    }
}

class UiSettings {
    val flags = mutableMapOf<String, Boolean>()
    var gestureZoomRate = 1f
        private set

    fun setCompassEnabled(value: Boolean) { flags["compass"] = value }
    fun setLogoEnabled(value: Boolean) { flags["logo"] = value }
    fun setAttributionEnabled(value: Boolean) { flags["attribution"] = value }
    fun setAllGesturesEnabled(value: Boolean) { flags["all"] = value }
    fun setScrollGesturesEnabled(value: Boolean) { flags["scroll"] = value }
    fun setHorizontalScrollGesturesEnabled(value: Boolean) { flags["horizontal_scroll"] = value }
    fun setZoomGesturesEnabled(value: Boolean) { flags["zoom"] = value }
    fun setDoubleTapGesturesEnabled(value: Boolean) { flags["double_tap"] = value }
    fun setQuickZoomGesturesEnabled(value: Boolean) { flags["quick_zoom"] = value }
    fun setRotateGesturesEnabled(value: Boolean) { flags["rotate"] = value }
    fun setTiltGesturesEnabled(value: Boolean) { flags["tilt"] = value }
    fun setZoomRate(value: Float) { gestureZoomRate = value }
}

class MapboxMap internal constructor() {
    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    private val main = Handler(Looper.getMainLooper())
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    val uiSettings = UiSettings()
    val polygons = mutableListOf<PolygonOptions>()
    val polylines = mutableListOf<PolylineOptions>()
    val markers = mutableListOf<Marker>()
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(LatLng(39.9087, 116.3975), 10.0)
        private set

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) {
        longClickListeners += listener
    }

    fun setStyle(builder: Style.Builder, onLoaded: Style.OnStyleLoaded) {
        main.post {
            val loaded = Style(builder.json)
            style = loaded
            onLoaded.onStyleLoaded(loaded)
        }
    }

    fun clear() {
        polygons.clear()
        polylines.clear()
        markers.clear()
    }

    /**
     * Returns nothing, unlike Mapbox, where addPolygon returns the Polygon it drew; addPolyline
     * likewise returns nothing here, not a Polyline.
     */
    fun addPolygon(options: PolygonOptions) {
        polygons += options
    }

    fun addPolyline(options: PolylineOptions) {
        polylines += options
    }

    fun addMarker(options: MarkerOptions): Marker =
        Marker(options.position, options.icon, options.title, options.snippet).also { markers += it }

    /**
     * The update takes effect at once and durationMs is ignored, whereas Mapbox moves the camera
     * over that time.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        cameraPosition = update.apply(cameraPosition)
    }

    internal fun longClickAtCameraTarget() {
        val target = cameraPosition.target ?: return
        longClickListeners.toList().forEach { it.onMapLongClick(target) }
    }
}

class MapView(context: Context) : FrameLayout(context) {
    private val main = Handler(Looper.getMainLooper())
    val map = MapboxMap()
    var state = "new"
        private set

    init {
        isLongClickable = true
        setOnLongClickListener {
            map.longClickAtCameraTarget()
            true
        }
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        main.post { callback.onMapReady(map) }
    }

    /**
     * These lifecycle calls only record a name in state; Mapbox's MapView starts, pauses and
     * releases its renderer in them.
     */
    fun onCreate(savedInstanceState: Bundle?) { state = "created" }
    fun onStart() { state = "started" }
    fun onResume() { state = "resumed" }
    fun onPause() { state = "paused" }
    fun onStop() { state = "stopped" }
    fun onDestroy() { state = "destroyed" }
    fun onLowMemory() = Unit
}
