/*
 * Shows a child's latest location on a Mapbox raster map inside a FrameLayout, with an accuracy
 * circle, today's movement track, stay markers, an optional fence circle and long-press point
 * picking. Callers pass WGS84 points to render, which stores them as pending state. Drawing starts
 * only after getMapAsync has delivered the MapboxMap and the raster style has loaded; the style
 * callback then replays the pending point. Each draw clears every annotation and rebuilds them
 * all, converting coordinates to GCJ-02 first, and long-pressed points are converted back before
 * they reach the listener. Place names come from the platform Geocoder on a worker thread and are
 * cached; they update marker text on the UI thread, or trigger a full redraw. The host must
 * forward lifecycle calls through start, pause, destroy and lowMemory.
 */
package com.fenranix.guardian

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.Icon
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.annotations.PolygonOptions
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class NativeLocationMapPanel(private val appContext: Context) : FrameLayout(appContext) {
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay above the mapView field for Mapbox to be initialized before the MapView is built.
     */
    init {
        // 先初始化 Mapbox，再创建 MapView
        Mapbox.getInstance(context.applicationContext)
        isClickable = true
        isFocusable = true
    }

    private val mapView = MapView(context).apply {
        isClickable = true
        setFocusable(true)
        // The listener returns false, so MapView still receives every event and handles the
        // gesture itself; handleMapTouch only records that the user moved the camera.
        setOnTouchListener { _, event ->
            handleMapTouch(event)
            false
        }
    }
    private val messageView = TextView(context).apply {
        text = "地图正在加载..."
        textSize = 14f
        setTextColor(0xFF64748B.toInt())
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        gravity = Gravity.CENTER
        setBackgroundColor(0xEAF8FAFC.toInt())
    }

    /**
     * Null until the getMapAsync callback runs; drawing is skipped while it is null.
     */
    private var map: MapboxMap? = null
    /**
     * Set only by the style-load callback in loadTencentMapStyle; render and drawPointInternal
     * refuse to draw until it is true.
     */
    private var styleReady = false
    /**
     * Latest arguments given to render, kept so that a style load or a failed marker update can
     * redraw them.
     */
    private var pendingPoint: LocationPoint? = null
    private var pendingFenceRadiusMeters = 0.0
    private var pendingFenceCenter: LocationPoint? = null
    private var started = false
    /**
     * Becomes true on a drag or multi-touch gesture and stays true until renderEmpty; while true,
     * new points no longer move the camera.
     */
    private var userAdjustedCamera = false
    /**
     * Six-decimal WGS84 key of the last drawn point; the camera animates only when the key
     * changes.
     */
    private var lastPointKey: String = ""
    private var pendingHistory: List<LocationPoint> = emptyList()
    /**
     * Re-entrancy guard used by drawPoint.
     */
    private var drawing = false

    private var iconCurrent: Icon? = null
    private var iconStart: Icon? = null
    private var iconStay: Icon? = null

    init {
        addView(mapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(messageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // MapView needs onCreate before the onStart and onResume calls that start() makes at the
        // end of this block.
        mapView.onCreate(null)
        mapView.getMapAsync { mapboxMap ->
            map = mapboxMap
            mapboxMap.uiSettings.apply {
                setCompassEnabled(false)
                setLogoEnabled(false)
                setAttributionEnabled(false)
                setAllGesturesEnabled(true)
                setScrollGesturesEnabled(true)
                setHorizontalScrollGesturesEnabled(true)
                setZoomGesturesEnabled(true)
                setDoubleTapGesturesEnabled(true)
                setQuickZoomGesturesEnabled(true)
                setRotateGesturesEnabled(false)
                setTiltGesturesEnabled(false)
                setZoomRate(1.15f)
            }
            mapboxMap.addOnMapLongClickListener { point ->
                // 长按 → 把地图点（转回 WGS84）回调给宿主
                val converted = gcj02ToWgs84(point.latitude, point.longitude)
                locationPicked?.invoke(LocationPoint(converted.first, converted.second, 0.0, "地图选择", ""))
                true
            }
            loadTencentMapStyle(mapboxMap)
        }
        // Starts the MapView at once, so a newly created panel is already resumed without a
        // separate start call from the host.
        start()
    }

    private var locationPicked: ((LocationPoint) -> Unit)? = null

    fun render(
        point: LocationPoint,
        fenceRadiusMeters: Double = 0.0,
        fenceCenter: LocationPoint? = null,
        history: List<LocationPoint> = emptyList()
    ) {
        // Arguments are saved before the readiness check, so a call made during loading is drawn
        // later by the style callback with the newest values.
        pendingPoint = point
        pendingFenceRadiusMeters = fenceRadiusMeters
        pendingFenceCenter = fenceCenter
        pendingHistory = history
        if (map == null || !styleReady) {
            messageView.visibility = View.VISIBLE
            messageView.text = "正在加载腾讯实时地图..."
            return
        }
        drawPoint(point)
    }

    fun setOnLocationPicked(listener: ((LocationPoint) -> Unit)?) {
        locationPicked = listener
    }

    fun renderEmpty(title: String, detail: String) {
        // Clears pending state so that a later style load draws nothing, and resets lastPointKey
        // and userAdjustedCamera so the next render animates the camera to the new point again.
        pendingPoint = null
        pendingFenceRadiusMeters = 0.0
        pendingFenceCenter = null
        pendingHistory = emptyList()
        messageView.visibility = View.VISIBLE
        messageView.text = "$title\n$detail"
        map?.clear()
        lastPointKey = ""
        userAdjustedCamera = false
    }

    fun start() {
        // The started flag makes start and pause idempotent, so repeated calls never send MapView
        // duplicate lifecycle events.
        if (started) return
        started = true
        mapView.onStart()
        mapView.onResume()
    }

    fun pause() {
        if (!started) return
        started = false
        mapView.onPause()
        mapView.onStop()
    }

    fun destroy() {
        // pause runs first so MapView gets onPause and onStop before onDestroy, in the order it
        // expects.
        pause()
        mapView.onDestroy()
    }

    fun lowMemory() {
        mapView.onLowMemory()
    }

    /**
     * Gives the local date as year-month-day, matching the first ten characters that dayKeyOf
     * takes from an ISO timestamp.
     */
    private fun todayKey(): String = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(java.util.Date())

    private fun formatTimeCN(iso: String): String {
        // Only the first 19 characters are parsed, so fractional seconds or a zone suffix are
        // ignored; input that cannot be parsed is returned unchanged.
        return try {
            val src = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.CHINA).parse(iso.take(19)) ?: return iso
            java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA).format(src)
        } catch (_: Throwable) { iso }
    }

    /**
     * Truncates to whole minutes: 59.9 gives "59 分钟", 90 gives "1 小时 30 分", 120 gives "2 小时", and
     * 1440 or more gives "超过 1 天".
     */
    private fun formatStay(min: Double): String {
        val m = min.toInt()
        return when {
            m < 60 -> "$m 分钟"
            m < 24 * 60 -> "${m / 60} 小时${if (m % 60 == 0) "" else " ${m % 60} 分"}"
            else -> "超过 1 天"
        }
    }

    private fun dayKeyOf(iso: String?): String {
        // Null or short strings give an empty key, and that never equals today's key, so such
        // history points are filtered out.
        if (iso == null || iso.length < 10) return ""
        return iso.substring(0, 10)
    }

    // 缓存：避免重复请求同一坐标
    private val placeNameCache = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * 反向地理编码：把经纬度转成街道名 / POI 名。
     * 走 Android 自带 Geocoder；不可用或失败时回落为坐标文字。
     */
    private fun resolvePlaceName(lat: Double, lng: Double, onName: (String?) -> Unit) {
        // Rounding to four decimals lets nearby coordinates share one cache entry; a cache hit
        // calls onName synchronously on the caller's thread.
        val key = "%.4f,%.4f".format(lat, lng)
        placeNameCache[key]?.let { onName(it); return }
        // Geocoder lookups block, so they run on a new thread; the result reaches onName through
        // post on the UI thread.
        Thread {
            val name = try {
                val geocoder = android.location.Geocoder(appContext)
                val available = try {
                    // isPresent is looked up by reflection; if the lookup or call throws, the
                    // backend is assumed present and getFromLocation is tried anyway.
                    val m = android.location.Geocoder::class.java.getMethod("isPresent")
                    m.invoke(geocoder) as Boolean
                } catch (_: Throwable) { true }
                if (!available) {
                    Log.w("ChildMap", "geocoder backend absent")
                    null
                } else {
                    val list = geocoder.getFromLocation(lat, lng, 1)
                    // Uses the first address and prefers sub-locality, then locality, street and
                    // feature name, skipping blank values.
                    list?.firstOrNull()?.let { addr ->
                        listOfNotNull(addr.subLocality, addr.locality, addr.thoroughfare, addr.featureName)
                            .firstOrNull { it.isNotBlank() }
                    }
                }
            } catch (e: Throwable) {
                Log.w("ChildMap", "geocoder failed: ${e.message}")
                null
            }
            Log.d("ChildMap", "geocoder result=$name")
            // Every lookup, including a failed one, stores a value, so the callback always
            // receives non-null text and the same coordinate is never looked up again.
            if (name != null) {
                placeNameCache[key] = name
            } else {
                placeNameCache[key] = "位置 ${"%.4f".format(lat)}," + "%.4f".format(lng)
            }
            post { onName(placeNameCache[key]) }
        }.start()
    }

    private fun post(block: () -> Unit) {
        // Routes through mapView.post so callbacks run on the UI thread, where markers may be
        // changed.
        mapView.post { block() }
    }

    private fun addDot(map: MapboxMap, latLng: LatLng, color: Int, icon: Icon?, title: String, snippet: String): Marker? {
        // With an icon, a normal marker is added and returned, so callers can update its title or
        // snippet later.
        val opts = if (icon != null) {
            MarkerOptions().position(latLng).icon(icon).title(title).snippet(snippet)
        } else {
            // 图标不可用时，用同色的小圆形多边形兜底
            Log.w("ChildMap", "icon unavailable, fallback to polygon dot @$latLng")
            // Without an icon, a 12 m circle polygon stands in and null is returned; callers take
            // null as a signal to redraw instead of editing a marker.
            map.addPolygon(
                PolygonOptions()
                    .addAll(circlePoints(latLng, 12.0))
                    .fillColor(color)
                    .strokeColor(0xFFFFFFFF.toInt())
            )
            return null
        }
        return map.addMarker(opts)
    }

    /**
     * Draws a 26 dp dot: a white disc, a fill disc inset by 4 dp, and a 2 dp ring at a quarter of
     * the size. At density 2 this gives 52 px, with radii 25, 18 and 13 px and a 4 px stroke.
     */
    private fun dotIcon(fillColor: Int, ringColor: Int): Icon? {
        return try {
            val density = resources.displayMetrics.density
            val sizePx = (26 * density).toInt()
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f - 1f, paint)
            paint.color = fillColor
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f - 4f * density, paint)
            paint.color = ringColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f * density
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 4f, paint)
            val icon = IconFactory.getInstance(context).fromBitmap(bitmap)
            Log.d("ChildMap", "dotIcon ok c=${Integer.toHexString(fillColor)}")
            icon
        } catch (e: Throwable) {
            Log.w("ChildMap", "dotIcon failed: ${e.message}", e)
            null
        }
    }

    /**
     * Each icon is built once; one that failed stays null and is tried again on the next draw.
     */
    private fun ensureIcons() {
        if (iconCurrent == null) iconCurrent = dotIcon(0xFF246BFE.toInt(), 0xFFFFFFFF.toInt())
        if (iconStart == null) iconStart = dotIcon(0xFF10A46C.toInt(), 0xFFFFFFFF.toInt())
        if (iconStay == null) iconStay = dotIcon(0xFF657084.toInt(), 0xFF3B4358.toInt())
    }

    /** Catmull-Rom 样条平滑：在原始轨迹点之间插值，得到一条肉眼看起来连贯的轨迹。 */
    private fun catmullRomSmooth(points: List<LatLng>): List<LatLng> {
        // With fewer than three points there is nothing to interpolate, so the list is returned
        // unchanged.
        if (points.size < 3) return points
        val out = ArrayList<LatLng>(points.size * 8)
        val pts = ArrayList<LatLng>(points.size + 2)
        // The first and last points are duplicated so that the end spans have neighbours; n points
        // give n-1 spans.
        pts.add(points.first()); pts.addAll(points); pts.add(points.last())
        val segments = 8
        // Each span from p1 to p2 gets 8 samples at t = 0, 1/8 … 7/8, and t = 0 returns p1
        // exactly. Three points give 2 × 8 + 1 = 17 output points.
        for (i in 0 until pts.size - 3) {
            val p0 = pts[i]; val p1 = pts[i+1]; val p2 = pts[i+2]; val p3 = pts[i+3]
            for (s in 0 until segments) {
                val t = s.toDouble() / segments
                val t2 = t * t; val t3 = t2 * t
                val lat = 0.5 * ((2.0 * p1.latitude) + (-p0.latitude + p2.latitude) * t +
                    (2.0 * p0.latitude - 5.0 * p1.latitude + 4.0 * p2.latitude - p3.latitude) * t2 +
                    (-p0.latitude + 3.0 * p1.latitude - 3.0 * p2.latitude + p3.latitude) * t3)
                val lon = 0.5 * ((2.0 * p1.longitude) + (-p0.longitude + p2.longitude) * t +
                    (2.0 * p0.longitude - 5.0 * p1.longitude + 4.0 * p2.longitude - p3.longitude) * t2 +
                    (-p0.longitude + 3.0 * p1.longitude - 3.0 * p2.longitude + p3.longitude) * t3)
                out.add(LatLng(lat, lon))
            }
        }
        // The loop never reaches t = 1, so the final point is added here to make the curve end
        // exactly on it.
        out.add(points.last())
        return out
    }

    private fun drawPoint(point: LocationPoint) {
        // A place name found in the cache calls back inside this draw; its redraw is skipped, since
        // this draw already shows that state.
        if (drawing) return
        // The flag is cleared in finally, so an exception in a draw cannot block later draws; any
        // error is logged and not rethrown.
        drawing = true
        try { drawPointInternal(point) } catch (t: Throwable) { Log.e("ChildMap", "drawPoint failed: ${t.message}", t) } finally { drawing = false }
    }

    private fun drawPointInternal(point: LocationPoint) {
        val mapboxMap = map ?: return
        if (!styleReady) return
        Log.d("ChildMap", "drawPoint lat=${point.latitude} at=${point.updatedAt} history=${pendingHistory.size} icons=${iconCurrent != null}")

        val converted = wgs84ToGcj02(point.latitude, point.longitude)
        val latLng = LatLng(converted.first, converted.second)
        // A missing, NaN or non-positive accuracy is drawn as an 80 m circle.
        val accuracyMeters = if (point.accuracy.isNaN() || point.accuracy <= 0.0) 80.0 else point.accuracy
        val nextPointKey = "${formatCoordinate(point.latitude)},${formatCoordinate(point.longitude)}"
        // The key uses raw WGS84 values, so the camera moves only when the reported point really
        // changes and the user has not moved the map.
        val shouldAnimateCameraToPoint = !userAdjustedCamera && lastPointKey != nextPointKey

        ensureIcons()
        val today = todayKey()
        // 只取今天的历史点，免得混入之前几天的线段。
        if (today.isNotEmpty()) {
            // The filtered list is written back into pendingHistory, so later redraws and the
            // stay-marker index lookup both use today's points only.
            pendingHistory = pendingHistory.filter { dayKeyOf(it.updatedAt) == today }
        }
        messageView.visibility = View.GONE
        // Every draw rebuilds all annotations from scratch; later additions appear above earlier
        // ones, which is why the current marker is added last.
        mapboxMap.clear()

        // 当前精度圈（淡蓝）
        mapboxMap.addPolygon(
            PolygonOptions()
                .addAll(circlePoints(latLng, accuracyMeters))
                .fillColor(0x33246BFE)
        )

        // history 拆成"移动段"和"静止点"。每条连续移动段画一条 polyline，
        // 段与段之间跳过停留点，让轨迹线的起点对应"上一次离开"，终点对应"下一次到达"。
        // history 已是 WGS84，转 GCJ-02 与当前点一致
        val historyPoints = pendingHistory.map { h ->
            val wgs = wgs84ToGcj02(h.latitude, h.longitude)
            Triple(LatLng(wgs.first, wgs.second), h.type, h.stayMinutes)
        }

        // 画停留 marker：停留满 5 分钟的点各画一个，标题写停留时长
        historyPoints.forEachIndexed { idx, (pos, type, stayMin) ->
            if (type == "stay" && stayMin >= 5.0) {
                // idx lines up with pendingHistory because historyPoints was mapped from the same
                // filtered list.
                val plotted = pendingHistory.getOrNull(idx)
                val startTime = plotted?.updatedAt ?: "-"
                val marker = addDot(mapboxMap, pos, 0xFF657084.toInt(), iconStay,
                    "停留 ${formatStay(stayMin)}", "至 ${formatTimeCN(startTime)}")
                // 异步反查地址，拿到后用 setTitle 更新该 marker 的标题。
                resolvePlaceName(pos.latitude, pos.longitude) { name ->
                    val label = name ?: "停留点"
                    val newTitle = "$label · 停留 ${formatStay(stayMin)}"
                    // 直接用 addDot 返回的 marker。
                    val ok = marker?.let { target ->
                        runCatching { target.title = newTitle; true }.getOrDefault(false)
                    } ?: false
                    // A null marker means the polygon fallback was used. The redraw then finds the
                    // name in the cache, and that nested callback is skipped by the drawing guard,
                    // so it cannot loop.
                    if (!ok) {
                        // marker 没拿到或更新失败 → 整体重画一次
                        pendingPoint?.let { render(it, pendingFenceRadiusMeters, pendingFenceCenter, pendingHistory) }
                    }
                }
            }
        }

        // 画移动轨迹段：相邻 move 点连线，stay 点把轨迹切断。
        // 每段先做 Catmull-Rom 样条平滑（8 倍插值），避免点距远时画成直线折线。
        val segments = mutableListOf<MutableList<LatLng>>()
        var cur = mutableListOf<LatLng>()
        // For example, types move, move, stay, move, move, move give two segments of 2 and 3
        // points; a single move between two stays is dropped.
        historyPoints.forEach { (pos, type, _) ->
            if (type == "stay") {
                if (cur.size >= 2) segments += cur
                cur = mutableListOf()
            } else {
                cur += pos
            }
        }
        if (cur.size >= 2) segments += cur
        segments.forEach { seg ->
            val smoothed = catmullRomSmooth(seg)
            // A wider, semi-transparent white line is drawn first as a halo, and the narrower blue
            // line on top of it.
            mapboxMap.addPolyline(
                PolylineOptions().addAll(smoothed)
                    .color(0xFFFFFFFF.toInt()).width(9f).alpha(0.85f)
            )
            mapboxMap.addPolyline(
                PolylineOptions().addAll(smoothed)
                    .color(0xE6246BFE.toInt()).width(5f)
            )
        }

        // 起点（最早一段的首点）— 绿色
        segments.firstOrNull()?.firstOrNull()?.let { first ->
            addDot(mapboxMap, first, 0xFF10A46C.toInt(), iconStart, "轨迹起点", "")
        }

        // 电子围栏
        if (pendingFenceRadiusMeters > 0) {
            // Without a given center the fence is drawn around the current point.
            val center = pendingFenceCenter ?: point
            val centerConverted = wgs84ToGcj02(center.latitude, center.longitude)
            val fenceCenter = LatLng(centerConverted.first, centerConverted.second)
            mapboxMap.addPolygon(
                PolygonOptions()
                    .addAll(circlePoints(fenceCenter, pendingFenceRadiusMeters))
                    .fillColor(0x22E93E45)
                    .strokeColor(0xCCE93E45.toInt())
            )
        }

        // 当前位置标记 — 在轨迹之上
        val currentMarker = addDot(
            mapboxMap,
            latLng,
            0xFF246BFE.toInt(),
            iconCurrent,
            "孩子最近位置",
            "精度 ${accuracyMeters.toInt()} 米 · ${point.updatedAt.ifBlank { "-" }}"
        )

        // 当前位置也反查，拿到地名后更新 snippet；直接用 addDot 返回的 marker。
        resolvePlaceName(latLng.latitude, latLng.longitude) { name ->
            if (name != null) {
                val newSnippet = "$name · 精度 ${accuracyMeters.toInt()} 米 · ${point.updatedAt.ifBlank { "-" }}"
                val ok = currentMarker?.let { tgt ->
                    runCatching { tgt.snippet = newSnippet; true }.getOrDefault(false)
                } ?: false
                if (!ok) {
                    pendingPoint?.let { render(it, pendingFenceRadiusMeters, pendingFenceCenter, pendingHistory) }
                }
            }
        }

        if (shouldAnimateCameraToPoint) {
            // All track points plus the current one are deduplicated by their six-decimal key; a
            // single distinct point is shown at zoom 16, and otherwise the camera fits bounds with
            // 28 dp padding.
            val cameraPoints = (historyPoints.map { it.first } + latLng)
                .distinctBy { "${formatCoordinate(it.latitude)},${formatCoordinate(it.longitude)}" }
            mapView.post {
                if (cameraPoints.size >= 2) {
                    val bounds = LatLngBounds.Builder().apply {
                        cameraPoints.forEach { include(it) }
                    }.build()
                    val padding = (28 * resources.displayMetrics.density).toInt()
                    mapboxMap.animateCamera(
                        CameraUpdateFactory.newLatLngBounds(bounds, padding),
                        420
                    )
                } else {
                    mapboxMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder()
                                .target(latLng)
                                .zoom(16.0)
                                .build()
                        ),
                        420
                    )
                }
            }
        }
        // Updated even when the camera did not move, so a user-adjusted view is not reset by
        // repeats of the same point.
        lastPointKey = nextPointKey
    }

    private fun loadTencentMapStyle(mapboxMap: MapboxMap) {
        // Setting a style resets readiness, so draws wait until the new style has finished
        // loading.
        styleReady = false
        messageView.visibility = View.VISIBLE
        messageView.text = "正在加载腾讯实时地图..."
        mapboxMap.setStyle(
            Style.Builder().fromJson(tencentRasterStyle())
        ) {
            styleReady = true
            messageView.visibility = View.GONE
            // Draws whatever render stored while the style was loading.
            pendingPoint?.let { drawPoint(it) }
        }
    }

    private fun handleMapTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_MOVE -> {
                // A plain ACTION_DOWN does not count, so a tap keeps auto-centering on; a move or
                // a second finger marks the camera as user-controlled.
                if (event.actionMasked != MotionEvent.ACTION_DOWN || event.pointerCount > 1) {
                    userAdjustedCamera = true
                }
                // Stops scrolling parents from taking the gesture during a touch; ACTION_UP and
                // ACTION_CANCEL release them again.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
    }

    private fun circlePoints(center: LatLng, radiusMeters: Double): List<LatLng> {
        val earthRadius = 6_371_000.0
        val lat1 = Math.toRadians(center.latitude)
        val lon1 = Math.toRadians(center.longitude)
        // Spherical destination-point formula: the radius becomes an angle on a 6,371 km sphere,
        // and each bearing gives one vertex.
        val angularDistance = radiusMeters / earthRadius
        // 0..360 step 12 gives 31 bearings; 0 and 360 produce the same vertex, which closes the
        // ring.
        return (0..360 step 12).map { bearingDegree ->
            val bearing = Math.toRadians(bearingDegree.toDouble())
            val lat2 = asin(
                sin(lat1) * cos(angularDistance) +
                    cos(lat1) * sin(angularDistance) * cos(bearing)
            )
            val lon2 = lon1 + atan2(
                sin(bearing) * sin(angularDistance) * cos(lat1),
                cos(angularDistance) - sin(lat1) * sin(lat2)
            )
            LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2))
        }
    }

    /**
     * A style with a single raster source in TMS scheme, so the y index counts from the bottom,
     * spread over four tile hosts. With tileSize 128 the renderer fetches tiles a zoom level
     * deeper than a 256 layout for the same view, up to maxzoom 18.
     */
    private fun tencentRasterStyle(): String = """
        {
          "version": 8,
          "name": "Guardian Tencent Realtime",
          "sources": {
            "tencent": {
              "type": "raster",
              "scheme": "tms",
              "tiles": [
                "https://rt0.map.gtimg.com/realtimerender?z={z}&x={x}&y={y}&type=vector&style=0",
                "https://rt1.map.gtimg.com/realtimerender?z={z}&x={x}&y={y}&type=vector&style=0",
                "https://rt2.map.gtimg.com/realtimerender?z={z}&x={x}&y={y}&type=vector&style=0",
                "https://rt3.map.gtimg.com/realtimerender?z={z}&x={x}&y={y}&type=vector&style=0"
              ],
              "tileSize": 128,
              "maxzoom": 18,
              "attribution": "腾讯地图"
            }
          },
          "layers": [
            {
              "id": "tencent",
              "type": "raster",
              "source": "tencent",
              "paint": {
                "raster-opacity": 1,
                "raster-fade-duration": 0,
                "raster-resampling": "linear"
              }
            }
          ]
        }
    """.trimIndent()

    private fun wgs84ToGcj02(lat: Double, lon: Double): Pair<Double, Double> {
        // Points outside the outOfChina rectangle are returned without any shift.
        if (outOfChina(lat, lon)) return lat to lon
        val dLat = transformLat(lon - 105.0, lat - 35.0)
        val dLon = transformLon(lon - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * Math.PI
        // magic and sqrtMagic scale the metric offsets from transformLat and transformLon into
        // degrees, using the ellipsoid defined by semiMajorAxis and eccentricitySquared in the
        // companion.
        val magic = 1 - eccentricitySquared * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        val mgLat = lat + (dLat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * Math.PI)
        val mgLon = lon + (dLon * 180.0) / (semiMajorAxis / sqrtMagic * cos(radLat) * Math.PI)
        return mgLat to mgLon
    }

    private fun gcj02ToWgs84(lat: Double, lon: Double): Pair<Double, Double> {
        if (outOfChina(lat, lon)) return lat to lon
        // Single-step inverse: the forward offset is measured at the GCJ-02 point and subtracted,
        // giving 2g − f(g). It is approximate, because that offset is taken at the shifted point
        // and not at the original one.
        val wgs84 = wgs84ToGcj02(lat, lon)
        return (lat * 2 - wgs84.first) to (lon * 2 - wgs84.second)
    }

    private fun outOfChina(lat: Double, lon: Double): Boolean {
        // Only this rectangle decides whether a coordinate is converted, in both directions.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * Math.PI) + 40.0 * sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * Math.PI) + 320 * sin(y * Math.PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLon(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * Math.PI) + 40.0 * sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * Math.PI) + 300.0 * sin(x / 30.0 * Math.PI)) * 2.0 / 3.0
        return ret
    }

    /**
     * Track and location entry in WGS84; updatedAt is read as an ISO timestamp whose first ten
     * characters give the day.
     */
    data class LocationPoint(
        val latitude: Double,
        val longitude: Double,
        val accuracy: Double,
        val provider: String,
        val updatedAt: String,
        /** "move" 或 "stay"。stay 表示孩子在该时间段附近长时间停留。 */
        val type: String = "move",
        /** 停留时长（分钟），仅 type=stay 时使用；move 点恒为 0。 */
        val stayMinutes: Double = 0.0,
        /** 地址文字，可为 null。 */
        val address: String? = null
    )

    companion object {
        private const val semiMajorAxis = 6378245.0
        private const val eccentricitySquared = 0.00669342162296594323

        /**
         * Returns fixed text and reads no state of the panel.
         */
        fun engineSummary(): String {
            return "已切换为腾讯实时地图，使用国内路网和 POI 数据，并为高分屏启用高清瓦片模式。"
        }

        /**
         * Locale.US keeps the decimal separator a dot on every device, so coordinate keys compare
         * equally; 31.2 becomes "31.200000".
         */
        fun formatCoordinate(value: Double): String {
            return String.format(Locale.US, "%.6f", value)
        }
    }
}
