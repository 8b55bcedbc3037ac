// Stand-in for the AMap SDK: Web Mercator between map coordinates and the MapView's pixels, with
// the camera target at the view's centre and 256 dp for the whole world at zoom 0.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public final class Projection {
  private final MapView view;
  private final AMap map;

  Projection(MapView view, AMap map) {
    this.view = view;
    this.map = map;
  }

  public Point toScreenLocation(LatLng p) {
    double scale = scale();
    return new Point(
        (int) Math.round((x(p.longitude) - x(map.target.longitude)) * scale + view.getWidth() / 2.0),
        (int) Math.round((y(p.latitude) - y(map.target.latitude)) * scale + view.getHeight() / 2.0));
  }

  /**
   * Here this method is package-private and takes doubles. The SDK's Projection offers a public
   * fromScreenLocation(Point) instead.
   */
  LatLng fromScreenLocation(double sx, double sy) {
    double scale = scale();
    double x = x(map.target.longitude) + (sx - view.getWidth() / 2.0) / scale;
    double y = y(map.target.latitude) + (sy - view.getHeight() / 2.0) / scale;
    return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
  }

  private double scale() {
    return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, map.zoom);
  }

  private static double x(double lng) {
    return (lng + 180) / 360;
  }

  private static double y(double lat) {
    double r = Math.toRadians(lat);
    return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
  }
}
