// Stand-in for the AMap SDK: a polyline's points, colour and width.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
  public final List<LatLng> points = new ArrayList<>();
  public int color = 0xFF000000;
  public float width = 10;

  public PolylineOptions add(LatLng point) { points.add(point); return this; }
  public PolylineOptions color(int color) { this.color = color; return this; }
  public PolylineOptions width(float width) { this.width = width; return this; }
}
