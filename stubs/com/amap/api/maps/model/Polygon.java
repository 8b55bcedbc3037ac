// Stand-in for the AMap SDK: a polygon on the map.
package com.amap.api.maps.model;

import java.util.List;

public final class Polygon {
  private final String id;
  public final PolygonOptions options;

  public Polygon(String id, PolygonOptions options) {
    this.id = id;
    this.options = options;
  }

  public String getId() { return id; }

  /** Even-odd ray casting over latitude and longitude. */
  public boolean contains(LatLng q) {
    List<LatLng> p = options.points;
    boolean in = false;
    for (int i = 0, j = p.size() - 1; i < p.size(); j = i++) {
      LatLng a = p.get(i), b = p.get(j);
      if ((a.latitude > q.latitude) != (b.latitude > q.latitude)
          && q.longitude < (b.longitude - a.longitude) * (q.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
        in = !in;
      }
    }
    return in;
  }
}
