// Stand-in for the AMap SDK: how a marker is placed and drawn.
package com.amap.api.maps.model;

public final class MarkerOptions {
  public LatLng position;
  public String title;
  public BitmapDescriptor icon;
  /** The icon's point that sits on the position, as fractions of its width and height. */
  public float anchorU = 0.5f, anchorV = 1f;
  public float zIndex;

  public MarkerOptions position(LatLng position) { this.position = position; return this; }
  public MarkerOptions title(String title) { this.title = title; return this; }
  public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
  public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
  public MarkerOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
}
