// Stand-in for the AMap SDK: which gestures the map takes.
package com.amap.api.maps;

/**
 * Flags are only stored, unlike AMap, where they switch gestures.
 */
public final class UiSettings {
  boolean zoomControls = true, rotateGestures = true, tiltGestures = true;
  boolean scrollGestures = true, zoomGestures = true;

  public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
  public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
  public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
  public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
  public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
