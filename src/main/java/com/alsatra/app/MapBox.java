package com.alsatra.app;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * The map surface on top of osmdroid: tap-to-pick coordinates, keyed member pins, road-alert dots,
 * an optional route polyline, a breadcrumb trail, and a tile style toggle (street / satellite / night).
 */
final class MapBox {
    /**
     * Fallback location: the initial map center here, and the report position in RoadHud when
     * neither the last fix nor the map center is inside Jamaica.
     */
    static final double KINGSTON_LAT = 18.0127, KINGSTON_LNG = -76.7966;

    /**
     * Receives the coordinates of a confirmed single tap; only one listener is held at a time.
     */
    interface TapListener { void onTap(double lat, double lng); }
    interface AlertTapListener { void onAlert(JSONObject report); }

    final MapView view;
    private final Context ctx;
    /**
     * Member pins by caller key; a key maps to one marker, so pinning the same key again moves
     * that marker instead of stacking a new one.
     */
    private final Map<String, Marker> pins = new HashMap<>();
    /**
     * Alert dots from the last setAlerts call, kept so the next call can remove exactly these from
     * the overlay list.
     */
    private final List<Marker> alertPins = new ArrayList<>();
    private Polyline route;
    private Polyline trail;
    private TapListener tap;
    /**
     * Index into street (0), satellite (1) and night (2); it starts at street, so the first
     * cycleStyle call selects satellite.
     */
    private int styleIdx = 0;

    MapBox(Context ctx) {
        this.ctx = ctx;
        // Configuration is set before the MapView is built, so tile requests carry this user agent
        // and tiles are cached under the app's cache directory.
        Configuration.getInstance().setUserAgentValue("com.alsatra.app/1.6.0");
        Configuration.getInstance().setOsmdroidBasePath(ctx.getCacheDir());
        Configuration.getInstance().setOsmdroidTileCache(new File(ctx.getCacheDir(), "tiles"));

        view = new MapView(ctx);
        view.setTileSource(TileSourceFactory.MAPNIK);
        view.setMultiTouchControls(true);
        view.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        view.setTilesScaledToDpi(true);
        // Zoom is floored at 8, and the map opens at zoom 13 over Kingston.
        view.setMinZoomLevel(8.0);
        view.getController().setZoom(13.0);
        view.getController().setCenter(new GeoPoint(KINGSTON_LAT, KINGSTON_LNG));

        CopyrightOverlay cr = new CopyrightOverlay(ctx);
        cr.setTextSize(10);
        view.getOverlays().add(cr);

        // Tap-to-pick.
        view.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
            // Returning false when no listener is set lets the tap fall through to other overlays;
            // returning true consumes it.
            @Override public boolean singleTapConfirmedHelper(GeoPoint p) {
                if (tap == null) return false;
                tap.onTap(p.getLatitude(), p.getLongitude());
                return true;
            }
            @Override public boolean longPressHelper(GeoPoint p) { return false; }
        }));

        // Don't let the pager/scroll swallow map drags.
        view.setOnTouchListener((v, e) -> {
            // Only on the first touch of a gesture is the parent asked not to steal the drag;
            // returning false leaves the event to the MapView's own handling.
            if (e.getAction() == MotionEvent.ACTION_DOWN) v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });
    }

    /**
     * Replaces any earlier listener; passing null turns tap-to-pick off.
     */
    void onTap(TapListener l) { tap = l; }

    double centerLat() { return view.getMapCenter().getLatitude(); }
    double centerLng() { return view.getMapCenter().getLongitude(); }

    /** Cycle Street → Satellite → Night. Returns the glyph for the newly selected style. */
    String cycleStyle() {
        // Wraps 2 back to 0, so successive calls repeat street, satellite, night.
        styleIdx = (styleIdx + 1) % 3;
        if (styleIdx == 0) {
            view.setTileSource(TileSourceFactory.MAPNIK);
            view.getOverlayManager().getTilesOverlay().setColorFilter(null);
            view.invalidate();
            return "🗺️";
        } else if (styleIdx == 1) {
            // The night filter is cleared before switching, otherwise the satellite imagery would
            // be drawn inverted.
            view.getOverlayManager().getTilesOverlay().setColorFilter(null);
            view.setTileSource(new OnlineTileSourceBase("EsriSat", 1, 18, 256, "",
                    new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"}) {
                @Override public String getTileURLString(long pMapTileIndex) {
                    // This server orders the path as zoom/row/column, e.g. zoom 13, x 2345, y 3789
                    // gives .../tile/13/3789/2345.
                    return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex)
                            + "/" + MapTileIndex.getX(pMapTileIndex);
                }
            });
            view.invalidate();
            return "🛰️";
        } else {
            // Night: invert the street tiles with a color matrix.
            view.setTileSource(TileSourceFactory.MAPNIK);
            // Each colour channel becomes its base offset minus about 0.85 times its value, e.g.
            // red 255 maps to about 13 and red 0 to 230, so light streets turn dark; alpha is left
            // unchanged.
            float[] m = new float[]{
                    -0.85f, 0, 0, 0, 230f,
                    0, -0.85f, 0, 0, 235f,
                    0, 0, -0.80f, 0, 240f,
                    0, 0, 0, 1, 0};
            view.getOverlayManager().getTilesOverlay().setColorFilter(new ColorMatrixColorFilter(m));
            view.invalidate();
            return "🌙";
        }
    }

    /** Render road-report incident dots on the map. */
    void setAlerts(JSONArray list, final AlertTapListener l) {
        // Old dots are removed first, so a null or empty list clears all alerts.
        for (Marker m : alertPins) view.getOverlays().remove(m);
        alertPins.clear();
        if (list == null) { view.invalidate(); return; }
        for (int i = 0; i < list.length(); i++) {
            final JSONObject r = list.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (r == null) continue;
            Marker m = new Marker(view);
            m.setPosition(new GeoPoint(r.optDouble("lat"), r.optDouble("lng")));
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            // The dot fill comes from the report category; the white 2 dp ring and the 16 dp size
            // are the same for every category.
            int glow = RoadHud.colorFor(r.optString("category"));
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL); d.setColor(glow); d.setStroke(Ui.dp(ctx, 2), 0xFFFFFFFF);
            int sz = Ui.dp(ctx, 16); d.setSize(sz, sz);
            m.setIcon(d);
            m.setTitle(RoadHud.labelFor(r.optString("category")));
            // Each marker captures its own report; returning true consumes the tap even when no
            // listener is set, so the marker's default click handling does not run.
            m.setOnMarkerClickListener((marker, map) -> { if (l != null) l.onAlert(r); return true; });
            alertPins.add(m);
            view.getOverlays().add(m);
        }
        view.invalidate();
    }

    /**
     * Adds a marker the first time a key is seen, and otherwise only moves and retitles it; color
     * and size are fixed at creation, so a later colorArgb for the same key has no effect.
     */
    void pin(String key, double lat, double lng, String title, int colorArgb) {
        Marker m = pins.get(key);
        if (m == null) {
            m = new Marker(view);
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(colorArgb);
            d.setStroke(Ui.dp(ctx, 3), 0xFFFFFFFF);
            // The key car is drawn at 24 dp, rider_live at 22 dp, and every other key at 18 dp.
            int sz = Ui.dp(ctx, key.equals("car") ? 24 : key.equals("rider_live") ? 22 : 18);
            d.setSize(sz, sz);
            m.setIcon(d);
            m.setInfoWindow(null);
            pins.put(key, m);
            view.getOverlays().add(m);
        }
        m.setPosition(new GeoPoint(lat, lng));
        m.setTitle(title);
        view.invalidate();
    }

    void unpin(String key) {
        // Keys that were never pinned are ignored.
        Marker m = pins.remove(key);
        if (m != null) { view.getOverlays().remove(m); view.invalidate(); }
    }

    /** Draw the route polyline from [lat, lng] pairs, or clear it. */
    void route(JSONArray latlng) {
        // Any previous route is removed first, so null or a single pair just clears the line.
        if (route != null) { view.getOverlays().remove(route); route = null; }
        if (latlng != null && latlng.length() > 1) {
            List<GeoPoint> pts = new ArrayList<>();
            for (int i = 0; i < latlng.length(); i++) {
                JSONArray p = latlng.optJSONArray(i);
                // Each entry is a [lat, lng] array; other entries are skipped.
                if (p != null) pts.add(new GeoPoint(p.optDouble(0), p.optDouble(1)));
            }
            route = new Polyline(view);
            route.setPoints(pts);
            route.getOutlinePaint().setColor(0xFF12573F);
            route.getOutlinePaint().setStrokeWidth(Ui.dp(ctx, 5));
            route.setInfoWindow(null);
            view.getOverlays().add(2, route); // above tiles, under pins
        }
        view.invalidate();
    }

    void trail(JSONArray crumbs) {
        if (trail != null) { view.getOverlays().remove(trail); trail = null; }
        if (crumbs == null || crumbs.length() <= 1) { view.invalidate(); return; }
        List<GeoPoint> pts = new ArrayList<>();
        for (int i = 0; i < crumbs.length(); i++) {
            JSONObject c = crumbs.optJSONObject(i);
            // Crumbs lacking either lat or lng are dropped, and the line is drawn only if at least
            // two points remain.
            if (c == null || !J.has(c, "lat") || !J.has(c, "lng")) continue;
            pts.add(new GeoPoint(c.optDouble("lat"), c.optDouble("lng")));
        }
        if (pts.size() > 1) {
            trail = new Polyline(view);
            trail.setPoints(pts);
            trail.getOutlinePaint().setColor(0xFF1565C0);
            trail.getOutlinePaint().setStrokeWidth(Ui.dp(ctx, 4));
            trail.setInfoWindow(null);
            // Inserted at index 2 like the route; whichever of the two lines is added later ends
            // up beneath the other.
            view.getOverlays().add(2, trail);
        }
        view.invalidate();
    }

    void center(double lat, double lng, double zoom) {
        // Pans and zooms together in one 600 ms animation.
        view.getController().animateTo(new GeoPoint(lat, lng), zoom, 600L);
    }

    void fit() {
        // With no pins the camera is left alone; a single pin is centered at zoom 15, because a
        // box around one point has no size.
        if (pins.isEmpty()) return;
        if (pins.size() == 1) {
            GeoPoint g = pins.values().iterator().next().getPosition();
            center(g.getLatitude(), g.getLongitude(), 15.0);
            return;
        }
        List<GeoPoint> pts = new ArrayList<>();
        for (Marker m : pins.values()) pts.add(m.getPosition());
        // The box is enlarged by half (scale 1.5) and fitted with a 48 dp border; posting defers
        // the zoom until after layout, and a view that is still 0 wide skips it.
        BoundingBox box = BoundingBox.fromGeoPointsSafe(pts);
        view.post(() -> { if (view.getWidth() > 0) view.zoomToBoundingBox(box.increaseByScale(1.5f), true, Ui.dp(ctx, 48)); });
    }

    /**
     * Forwards the host's lifecycle to the MapView.
     */
    void resume() { view.onResume(); }
    void pause() { view.onPause(); }
    void destroy() { view.onDetach(); }
}
