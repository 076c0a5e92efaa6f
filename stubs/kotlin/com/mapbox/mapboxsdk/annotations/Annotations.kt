// Stand-in for the Mapbox annotation types (see stubs/kotlin/com/mapbox/mapboxsdk/Mapbox.kt).
package com.mapbox.mapboxsdk.annotations

import android.content.Context
import android.graphics.Bitmap
import com.mapbox.mapboxsdk.geometry.LatLng

class Icon(val bitmap: Bitmap)

class IconFactory private constructor() {
    fun fromBitmap(bitmap: Bitmap): Icon = Icon(bitmap)

    companion object {
        // Gives a new factory on each call, unlike Mapbox, whose getInstance returns one shared
        // instance.
        fun getInstance(context: Context): IconFactory = IconFactory()
    }
}

class Marker(val position: LatLng?, val icon: Icon?, var title: String?, var snippet: String?)

class MarkerOptions {
    var position: LatLng? = null
    var icon: Icon? = null
    var title: String? = null
    var snippet: String? = null

    fun position(value: LatLng): MarkerOptions = apply { position = value }
    fun icon(value: Icon?): MarkerOptions = apply { icon = value }
    fun title(value: String?): MarkerOptions = apply { title = value }
    fun snippet(value: String?): MarkerOptions = apply { snippet = value }
}

class PolygonOptions {
    val points = mutableListOf<LatLng>()
    var fillColor = 0
    var strokeColor = 0

    fun addAll(values: List<LatLng>): PolygonOptions = apply { points += values }
    fun fillColor(value: Int): PolygonOptions = apply { fillColor = value }
    fun strokeColor(value: Int): PolygonOptions = apply { strokeColor = value }
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0
    var width = 0f
    var alpha = 1f

    fun addAll(values: List<LatLng>): PolylineOptions = apply { points += values }
    fun color(value: Int): PolylineOptions = apply { color = value }
    fun width(value: Float): PolylineOptions = apply { width = value }
    fun alpha(value: Float): PolylineOptions = apply { alpha = value }
}
