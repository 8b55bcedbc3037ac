// Stand-in for the AMap SDK: a plain view that draws its map's overlays on a plain background and
// takes taps, drags and pinches, between onResume and onPause. No tiles are fetched.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
  private final AMap map = new AMap(this);
  private boolean resumed, loaded, dragged;
  private float downX, downY, lastX, lastY, pinchSpan;

  public MapView(Context context) {
    super(context);
    setWillNotDraw(false);
    setBackgroundColor(0xFFF2EFE9);
  }

  /**
   * This body is empty here, and the map exists from construction. The SDK's MapView needs this
   * call to create its map.
   */
  public void onCreate(Bundle savedInstanceState) {}

  public void onResume() {
    resumed = true;
    invalidate();
  }

  public void onPause() {
    resumed = false;
    invalidate();
  }

  public void onDestroy() {
    onPause();
    map.clear();
  }

  /** Null until the privacy notice was shown and agreed to. */
  public AMap getMap() {
    return MapsInitializer.privacyReady() ? map : null;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (!loaded && w > 0 && h > 0) {
      loaded = true;
      // This fires on the first non-zero size here, whereas the SDK calls onMapLoaded once the map
      // has finished loading.
      if (map.mapLoadedListener != null) map.mapLoadedListener.onMapLoaded();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (resumed) map.draw(canvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    if (!resumed) return false;
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = lastX = e.getX();
        downY = lastY = e.getY();
        dragged = false;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        dragged = true;
        pinchSpan = span(e);
        break;
      case MotionEvent.ACTION_POINTER_UP:
        int stays = e.getActionIndex() == 0 ? 1 : 0;
        lastX = e.getX(stays);
        lastY = e.getY(stays);
        break;
      case MotionEvent.ACTION_MOVE:
        if (e.getPointerCount() > 1) {
          float span = span(e);
          if (map.getUiSettings().zoomGestures && pinchSpan > 0 && span > 0) map.zoomBy(Math.log(span / pinchSpan) / Math.log(2));
          pinchSpan = span;
          break;
        }
        dragged = dragged || Math.hypot(e.getX() - downX, e.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (dragged && map.getUiSettings().scrollGestures) map.panBy(e.getX() - lastX, e.getY() - lastY);
        lastX = e.getX();
        lastY = e.getY();
        break;
      case MotionEvent.ACTION_UP:
        if (!dragged) map.tap(e.getX(), e.getY());
        break;
      default:
        break;
    }
    return true;
  }

  private static float span(MotionEvent e) {
    return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
  }
}
