// Stand-in for the AMap SDK: a polygon's vertices and colours.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
  public final List<LatLng> points = new ArrayList<>();
  public int strokeColor = 0xFF000000, fillColor = 0xFF000000;
  public float strokeWidth = 10;

  public PolygonOptions add(LatLng point) { points.add(point); return this; }
  public PolygonOptions strokeColor(int color) { strokeColor = color; return this; }
  public PolygonOptions strokeWidth(float width) { strokeWidth = width; return this; }
  public PolygonOptions fillColor(int color) { fillColor = color; return this; }
}
