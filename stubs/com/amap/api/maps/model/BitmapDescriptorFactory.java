// Stand-in for the AMap SDK: marker icons, a plain solid pin in a hue or a given bitmap.
package com.amap.api.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class BitmapDescriptorFactory {
  public static final float HUE_RED = 0f;
  public static final float HUE_AZURE = 210f;

  private BitmapDescriptorFactory() {}

  /** A pin 22 x 32 dp: a round head over a point at the bottom centre, in the hue (0-360). */
  public static BitmapDescriptor defaultMarker(float hue) {
    float density = Resources.getSystem().getDisplayMetrics().density;
    int w = Math.round(22 * density), h = Math.round(32 * density);
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
    float r = w / 2f;
    c.drawCircle(r, r, r, p);
    Path tip = new Path();
    tip.moveTo(0, r);
    tip.lineTo(w, r);
    tip.lineTo(r, h);
    tip.close();
    c.drawPath(tip, p);
    return new BitmapDescriptor(b);
  }

  public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
    return new BitmapDescriptor(bitmap);
  }
}
