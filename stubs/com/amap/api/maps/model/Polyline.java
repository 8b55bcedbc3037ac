// Stand-in for the AMap SDK: a polyline on the map.
package com.amap.api.maps.model;

public final class Polyline {
  private final String id;
  public final PolylineOptions options;

  public Polyline(String id, PolylineOptions options) {
    this.id = id;
    this.options = options;
  }

  public String getId() { return id; }
}
