// Stand-in for the AMap SDK: a marker on the map; remove() takes it off its map.
package com.amap.api.maps.model;

import java.util.function.Consumer;

public final class Marker {
  private final String id;
  public final MarkerOptions options;
  private final Consumer<Object> remover;

  public Marker(String id, MarkerOptions options, Consumer<Object> remover) {
    this.id = id;
    this.options = options;
    this.remover = remover;
  }

  public String getId() { return id; }
  public LatLng getPosition() { return options.position; }
  public void remove() { remover.accept(this); }
}
