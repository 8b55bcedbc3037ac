// Stand-in for the AMap SDK: remembers the privacy answers; no map is handed out before both.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
  private static boolean privacyShown, privacyAgreed;

  private MapsInitializer() {}

  public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    privacyShown = isContains && isShow;
  }

  public static void updatePrivacyAgree(Context context, boolean isAgree) {
    privacyAgreed = isAgree;
  }

  static boolean privacyReady() {
    return privacyShown && privacyAgreed;
  }
}
