// Stand-in for the AMap SDK: the map's overlays, camera, settings and listeners. MapView draws the
// overlays through draw() and hands taps to tap().
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class AMap {
  public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
  public interface OnMapClickListener { void onMapClick(LatLng latLng); }
  public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
  public interface OnMapLoadedListener { void onMapLoaded(); }

  private final MapView view;
  private final UiSettings uiSettings = new UiSettings();
  private final Projection projection;
  private final List<Object> overlays = new ArrayList<>();
  private int nextId;
  LatLng target = new LatLng(39.90923, 116.397428);
  float zoom = 10;
  private OnMarkerClickListener markerClickListener;
  private OnMapClickListener mapClickListener;
  private OnPolylineClickListener polylineClickListener;
  OnMapLoadedListener mapLoadedListener;

  AMap(MapView view) {
    this.view = view;
    projection = new Projection(view, this);
  }

  public UiSettings getUiSettings() { return uiSettings; }
  public Projection getProjection() { return projection; }

  public void clear() {
    overlays.clear();
    view.invalidate();
  }

  public Polygon addPolygon(PolygonOptions options) { return add(new Polygon("Polygon" + nextId++, options)); }
  public Polyline addPolyline(PolylineOptions options) { return add(new Polyline("Polyline" + nextId++, options)); }
  public Marker addMarker(MarkerOptions options) {
    if (options.icon == null) options.icon(BitmapDescriptorFactory.defaultMarker(0f));
    return add(new Marker("Marker" + nextId++, options, this::remove));
  }

  private <T> T add(T overlay) {
    overlays.add(overlay);
    view.invalidate();
    return overlay;
  }

  private void remove(Object overlay) {
    overlays.remove(overlay);
    view.invalidate();
  }

  public void moveCamera(CameraUpdate update) {
    target = update.target;
    zoom = update.zoom;
    view.invalidate();
  }

  public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
  public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
  public void setOnPolylineClickListener(OnPolylineClickListener l) { polylineClickListener = l; }
  public void setOnMapLoadedListener(OnMapLoadedListener l) { mapLoadedListener = l; }

  /** Keeps the screen point under the fingers' move: the centre moves against it. */
  void panBy(float dx, float dy) {
    target = projection.fromScreenLocation(view.getWidth() / 2.0 - dx, view.getHeight() / 2.0 - dy);
    view.invalidate();
  }

  void zoomBy(double levels) {
    zoom = (float) Math.max(3, Math.min(20, zoom + levels));
    view.invalidate();
  }

  /** Overlays bottom to top: by zIndex, then in the order they were added. */
  private List<Object> drawOrder() {
    List<Object> order = new ArrayList<>(overlays);
    order.sort(Comparator.comparingDouble(o -> o instanceof Marker ? ((Marker) o).options.zIndex : 0));
    return order;
  }

  void draw(Canvas canvas) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    for (Object o : drawOrder()) {
      if (o instanceof Polygon) {
        PolygonOptions p = ((Polygon) o).options;
        Path path = path(p.points);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(p.fillColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(p.strokeWidth);
        paint.setColor(p.strokeColor);
        canvas.drawPath(path, paint);
      } else if (o instanceof Polyline) {
        PolylineOptions p = ((Polyline) o).options;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(p.width);
        paint.setColor(p.color);
        canvas.drawPath(path(p.points), paint);
      } else {
        Marker m = (Marker) o;
        canvas.drawBitmap(m.options.icon.bitmap, null, iconRect(m), null);
      }
    }
  }

  /** A tap goes to the top-most marker icon under it, else to a polyline near it, else to the map. */
  void tap(float x, float y) {
    List<Object> order = drawOrder();
    for (int i = order.size() - 1; i >= 0; i--) {
      if (order.get(i) instanceof Marker && iconRect((Marker) order.get(i)).contains(x, y)) {
        // The listener's boolean is ignored here. In the SDK, returning false also lets the
        // default marker-click handling run.
        if (markerClickListener != null) markerClickListener.onMarkerClick((Marker) order.get(i));
        return;
      }
    }
    float slop = 4 * view.getResources().getDisplayMetrics().density;
    for (int i = order.size() - 1; i >= 0; i--) {
      if (order.get(i) instanceof Polyline) {
        Polyline line = (Polyline) order.get(i);
        List<LatLng> points = line.options.points;
        for (int j = 1; j < points.size(); j++) {
          if (distance(x, y, projection.toScreenLocation(points.get(j - 1)), projection.toScreenLocation(points.get(j)))
              <= line.options.width / 2 + slop) {
            if (polylineClickListener != null) polylineClickListener.onPolylineClick(line);
            return;
          }
        }
      }
    }
    if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
  }

  private RectF iconRect(Marker m) {
    Bitmap b = m.options.icon.bitmap;
    Point p = projection.toScreenLocation(m.getPosition());
    float left = p.x - m.options.anchorU * b.getWidth(), top = p.y - m.options.anchorV * b.getHeight();
    return new RectF(left, top, left + b.getWidth(), top + b.getHeight());
  }

  private Path path(List<LatLng> points) {
    Path path = new Path();
    for (int i = 0; i < points.size(); i++) {
      Point p = projection.toScreenLocation(points.get(i));
      if (i == 0) path.moveTo(p.x, p.y);
      else path.lineTo(p.x, p.y);
    }
    return path;
  }

  /** Distance from (x, y) to the segment a-b. */
  private static double distance(float x, float y, Point a, Point b) {
    double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
    double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len));
    return Math.hypot(x - a.x - t * dx, y - a.y - t * dy);
  }
}
