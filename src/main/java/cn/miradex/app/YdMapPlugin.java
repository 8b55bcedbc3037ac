/*
 * Embeds an AMap map view in the same container as the Capacitor WebView and lets JavaScript place
 * it, fill it with fishing spots and a location dot, and receive taps back as events.
 * setPrivacyAgreed must succeed first, because show, setSpots, moveTo and setMyLocation reject
 * until privacyReady is set, and handleOnDestroy clears it again. ensureMapView then lazily builds
 * the map and wires its click listeners. Each show either places the map directly or puts it
 * inside a clipping container with a transparent touch shim on top; the shim's handler and the
 * map's own listeners both end in dispatchTap. The id-to-waterId maps and the markers and polygons
 * lists are rebuilt by each setSpots and read by those tap paths; with follow enabled, a WebView
 * scroll listener keeps re-placing the map.
 */
package cn.miradex.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * YdMap — 高德地图原生插件。
 *
 *  - MapView 作为兄弟 View 放进 WebView 的父容器（无父容器时用 android.R.id.content），盖在 WebView 之上。
 *  - 裁剪模式下由透明 touchShim 截获触摸：点到钓点转 markerTap 事件，其余手势转发给 WebView，
 *    地图区域也能滚动页面。
 *
 * JS 侧给出 CSS 像素 rect，本插件负责：
 *  - setPrivacyAgreed：隐私同意，之后才可建 MapView
 *  - show / hide：按 rect 摆放、裁剪、跟随滚动
 *  - setSpots：渲染钓点（面 / 线 / 中心点 Marker）
 *  - setMyLocation / clearMyLocation：定位标记
 *  - locate：请求定位权限 → 取最近位置 → 回传
 *  - 点击 → notifyListeners('markerTap', {waterId})；地图加载完成 → 'mapLoaded'
 */
@CapacitorPlugin(
    name = "YdMap",
    permissions = {
        @Permission(
            alias = "location",
            strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
        )
    }
)
public class YdMapPlugin extends Plugin {

  private static final String TAG = "YdMap";
  // 钓点色：可钓=蓝，禁钓=红
  private static final int COLOR_NORMAL = Color.parseColor("#1890FF");
  private static final int COLOR_BANNED = Color.parseColor("#F5222D");
  // Fill colours reuse the stroke RGB with alpha 0x22 (34 of 255, about 13%), so polygon interiors
  // stay see-through over the tiles.
  private static final int FILL_NORMAL = 0x22_1890FF;
  private static final int FILL_BANNED = 0x22_F5222D;

  // Created lazily by ensureMapView and dropped in handleOnDestroy; the public methods other than
  // locate and setPrivacyAgreed touch it only on the UI thread.
  private MapView mapView;
  private AMap aMap;
  // mapView 的承载容器（WebView 的父容器）
  private ViewGroup mapHost;
  // 仅裁剪模式使用：容器内自带裁剪的子容器（overflow:hidden 等价物）
  private FrameLayout clipHost;
  // Created together with clipHost in ensureClipHost, so it is null until the first clipped show.
  private View touchShim;

  // DOWN 时按在钓点上的 Marker：整段手势按它处理，UP 时据此判定点击
  private Marker pressedMarker;
  // 本次按压是否已移出容差（区分 tap vs 拖动）
  private boolean shimMoved;
  // 按下点坐标（shim 坐标系）
  private float shimDownX, shimDownY;
  // 转发日志已打点（每次手势只打一次，避免刷屏）
  private boolean forwardLogged;
  // Gates show, setSpots, moveTo and setMyLocation; hide, clearMyLocation and locate do not check
  // it.
  private boolean privacyReady = false;
  // 跟随滚动：按 WebView scrollY 手动平移地图；仅当 rect 带 clipY/clipH 与 contentY 时启用
  private boolean followActive = false;
  // The follow fields are captured by show and read by applyFollowFrame on every scroll callback.
  private float followAnchorCss;   // 地图 div 显示区顶距内容顶（CSS px）
  // Starts at 1 so the division in applyFollowFrame has a non-zero divisor before any show.
  private float followDensity = 1f;
  private int followClipTopPx;     // 裁剪缝上沿（px）
  private int followClipHpx;
  // Rendered map height in px, used to decide when the map has scrolled entirely out of the seam.
  private int followHeightPx;
  // The scroll listener is added once and never removed; followActive is what turns its effect on
  // and off.
  private boolean scrollListenerAdded = false;

  // 定位标记坐标，独立于钓点 markers 维护
  private double myLat = 0, myLng = 0;
  // Kept apart from the marker, so the dot can be rebuilt after aMap.clear() or after a new
  // MapView is created.
  private boolean hasMyLocation = false;
  private Marker myLocationMarker;
  // Built once on first use and reused for every redraw of the location marker.
  private Bitmap myLocationIcon;

  // markerId → waterId 的映射，点击后据此回传
  private final Map<String, String> markerToWater = new HashMap<>();
  // 当前已画出的钓点 Marker（中心点，供命中检测）
  private final List<Marker> markers = new ArrayList<>();
  // polygonId → waterId 映射 / 当前钓点 polygon（供点地块判定）
  private final Map<String, String> polygonToWater = new HashMap<>();
  // Polylines are not kept in a list because their clicks arrive through the SDK listener with the
  // polyline itself.
  private final Map<String, String> polylineToWater = new HashMap<>();
  private final List<Polygon> polygons = new ArrayList<>();

  /** 隐私同意（用户同意后调）。 */
  @PluginMethod
  public void setPrivacyAgreed(PluginCall call) {
    // Runs on the calling thread; both privacy calls must happen before any MapView is
    // constructed.
    try {
      MapsInitializer.updatePrivacyShow(getContext(), true, true);
      MapsInitializer.updatePrivacyAgree(getContext(), true);
      privacyReady = true;
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "privacy init failed", e);
      call.reject("\u5730\u56fe\u521d\u59cb\u5316\u5931\u8d25\uff1a" + e.getMessage(), "MAP_PRIVACY_INIT_FAILED");
    }
  }

  /** 把地图定位到 CSS 像素 rect（JS 已算好）：clipY/clipH 为裁剪缝，contentY 为滚动锚。 */
  @PluginMethod
  public void show(PluginCall call) {
    if (!privacyReady) {
      call.reject("\u8bf7\u5148\u540c\u610f\u9690\u79c1\u653f\u7b56", "PRIVACY_NOT_GRANTED");
      return;
    }
    // All rect values are CSS pixels and are scaled by display density on the UI thread.
    final int x = call.getInt("x", 0);
    final int y = call.getInt("y", 0);
    final int w = call.getInt("w", 0);
    final int h = call.getInt("h", 0);
    // 裁剪缝（CSS px）；clipY<0 或 clipH=0 时走直摆路径
    final int clipY = call.getInt("clipY", -1);
    final int clipH = call.getInt("clipH", 0);
    final boolean readOnly = call.getBoolean("readOnly", false);
    // 滚动锚：地图 div 显示区顶距内容顶（CSS px）；缺省为 NaN，不启用跟随
    final double contentY = call.getData().optDouble("contentY", Double.NaN);
    // Follow needs a real clip seam plus a finite contentY; without contentY the clipped map is
    // placed once and does not track scrolling.
    final boolean follow = clipY >= 0 && clipH > 0 && !Double.isNaN(contentY) && Double.isFinite(contentY);

    Log.d(TAG, "show rect x=" + x + " y=" + y + " w=" + w + " h=" + h
        + " clipY=" + clipY + " clipH=" + clipH + " readOnly=" + readOnly
        + (follow ? " follow contentY=" + contentY : ""));

    // View creation and layout changes must run on the UI thread, so the call is resolved or
    // rejected from inside this block.
    getActivity().runOnUiThread(() -> {
      try {
        ensureMapView();
        applyGestures(readOnly);
        float density = getContext().getResources().getDisplayMetrics().density;
        final boolean clipped = clipY >= 0 && clipH > 0;
        ViewGroup container = clipped ? ensureClipHost(clipY, clipH, density) : mapHost;

        // 裁剪模式下 clipHost 已钉在缝顶，mapView 相对它顶 0；直摆模式按 y 偏移
        final int finalLeft = Math.round(x * density);
        // Example: x=10 at density 2.75 gives Math.round(27.5)=28 px; in clipped mode the top is 0
        // because clipHost itself sits at the seam.
        final int finalTop = Math.round(clipped ? 0 : y * density);
        // A width or height of 0 or less becomes MATCH_PARENT (-1), filling the container.
        final int finalW = w > 0 ? Math.round(w * density) : ViewGroup.LayoutParams.MATCH_PARENT;
        final int finalH = h > 0 ? Math.round(h * density) : ViewGroup.LayoutParams.MATCH_PARENT;

        // 裁剪交给容器（= overflow:hidden）
        ViewGroup.LayoutParams mlp = makeLayoutParams(container, finalW, finalH, finalLeft, finalTop);
        // The map may be moving between mapHost (direct mode) and clipHost (clipped mode), so it
        // is detached from its old parent before being added.
        if (mapView.getParent() == container) {
          container.updateViewLayout(mapView, mlp);
        } else {
          if (mapView.getParent() instanceof ViewGroup) ((ViewGroup)mapView.getParent()).removeView(mapView);
          container.addView(mapView, mlp);
        }
        mapView.setVisibility(View.VISIBLE);

        // touchShim 放同一容器顶（z 最高），保证触摸先到 shim
        if (clipped) {
          // The shim gets the same size and margins as the map, so a touch point in the shim is
          // the same point in the map.
          ViewGroup.LayoutParams slp = makeLayoutParams(container, finalW, finalH, finalLeft, finalTop);
          if (touchShim.getParent() == container) {
            container.updateViewLayout(touchShim, slp);
          } else {
            if (touchShim.getParent() instanceof ViewGroup) ((ViewGroup)touchShim.getParent()).removeView(touchShim);
            container.addView(touchShim, slp);
          }
          // The shim is added to clipHost before mapView, so without bringToFront the map would
          // sit above it and take the touches.
          touchShim.bringToFront();
          touchShim.setVisibility(View.VISIBLE);
          clipHost.setVisibility(View.VISIBLE);
          if (follow) {
            followActive = true;
            followAnchorCss = (float) contentY;
            followDensity = density;
            followClipTopPx = Math.round(clipY * density);
            followClipHpx = Math.round(clipH * density);
            // When no height was given finalH is MATCH_PARENT (-1), so the clip height stands in
            // for the map height.
            followHeightPx = finalH > 0 ? finalH : followClipHpx;
            ensureScrollFollow();
            applyFollowFrame();   // 立刻按当前 scrollY 贴正，杜绝一帧错位
          } else {
            followActive = false;
            // 地图相对裁剪缝的位移 = (y - clipY) * density
            applyClipFrame(Math.round((y - clipY) * density));
          }
        } else {
          // A previous clipped show may have translated the map, so the offset is reset; clipHost
          // and the shim inside it are hidden but stay in the tree.
          followActive = false;
          if (mapView != null) mapView.setTranslationY(0);
          if (clipHost != null) clipHost.setVisibility(View.GONE);
        }
        call.resolve();
      } catch (Exception e) {
        Log.e(TAG, "show failed", e);
        call.reject("\u5730\u56fe\u663e\u793a\u5931\u8d25\uff1a" + e.getMessage(), "MAP_SHOW_FAILED");
      }
    });
  }

  @PluginMethod
  public void hide(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // 关闭时清跟随态：残留 followActive 会让 scroll 回调继续改 mapView 的 visibility / translateY
      followActive = false;
      if (mapView != null) mapView.setVisibility(View.GONE);
      if (clipHost != null) clipHost.setVisibility(View.GONE);
      // Drops any half-finished marker press, so a gesture cut off by hide cannot later fire a
      // tap.
      pressedMarker = null;
      call.resolve();
    });
  }

  /** 裁剪模式：整体位移 mapView（裁剪由容器负责）+ shim 同步。 */
  private void applyClipFrame(float translateY) {
    // Map and shim always move by the same amount, which keeps the shim's touch coordinates
    // aligned with the map's projection.
    if (mapView == null || touchShim == null) return;
    mapView.setTranslationY(translateY);
    touchShim.setTranslationY(translateY);
  }

  /**
   * 滚动跟随：按 WebView 当前 scrollY 算地图相对裁剪缝的位移
   * ty = (anchor - scrollY/density)*density - clipTopPx；整块移出裁剪缝时隐藏。
   */
  private void applyFollowFrame() {
    // Does nothing unless a clipped follow show has run and the views still exist.
    if (!followActive || mapView == null || touchShim == null || clipHost == null) return;
    WebView wv = getBridge() == null ? null : getBridge().getWebView();
    if (wv == null) return;
    // getScrollY is in physical px; dividing by density turns it into CSS px to compare with the
    // CSS anchor.
    float scrollYNow = wv.getScrollY();
    // Example: anchor 300 CSS, density 2, scrollY 400 px, seam top 100 px gives (300-200)*2-100 =
    // 100 px below the seam top.
    float ty = (followAnchorCss - scrollYNow / followDensity) * followDensity - followClipTopPx;
    applyClipFrame(ty);
    // 地图整块滚出裁剪缝 → 隐藏；回到缝内再显
    int vis = (ty + followHeightPx <= 0 || ty >= followClipHpx) ? View.GONE : View.VISIBLE;
    // Visibility is changed only when it differs, and map and shim always switch together.
    if (mapView.getVisibility() != vis) {
      mapView.setVisibility(vis);
      touchShim.setVisibility(vis);
    }
  }

  /** 注册 WebView 滚动监听（一次即可，回调常驻）。 */
  private void ensureScrollFollow() {
    if (scrollListenerAdded) return;
    WebView wv = getBridge() == null ? null : getBridge().getWebView();
    if (wv == null) return;
    // The tree observer fires on scrolls anywhere in the view tree; applyFollowFrame returns early
    // when follow is off.
    wv.getViewTreeObserver().addOnScrollChangedListener(this::applyFollowFrame);
    scrollListenerAdded = true;
  }

  /** 惰性建裁剪容器并钉到 JS 给出的裁剪缝；mapView 在其内按面板位置偏移。 */
  private FrameLayout ensureClipHost(int clipY, int clipH, float density) {
    // The seam params are rebuilt on every call, so each show can move or resize the seam: full
    // width, clipH tall, clipY down.
    ViewGroup.LayoutParams lp = makeLayoutParams(mapHost, ViewGroup.LayoutParams.MATCH_PARENT,
        Math.round(clipH * density), 0, Math.round(clipY * density));
    if (clipHost == null) {
      clipHost = new FrameLayout(getContext());
      // Clipping children is what cuts off the translated map outside the seam, like
      // overflow:hidden.
      clipHost.setClipChildren(true);
      clipHost.setBackgroundColor(Color.TRANSPARENT);
      mapHost.addView(clipHost, lp);
      // 透明触摸拦截器：贴地图铺一层，把触摸拦下处理或转发给 WebView
      touchShim = new View(getContext());
      touchShim.setBackgroundColor(Color.TRANSPARENT);
      touchShim.setOnTouchListener((v, event) -> handleShimTouch(event));
      // The shim starts at 0x0; show sizes and positions it to match the map.
      clipHost.addView(touchShim, new FrameLayout.LayoutParams(0, 0));
    } else {
      // If clipHost is no longer a child of mapHost it is added back with the new seam params.
      ViewParent p = clipHost.getParent();
      if (p == mapHost) mapHost.updateViewLayout(clipHost, lp);
      else mapHost.addView(clipHost, lp);
    }
    return clipHost;
  }

  /** 按容器类型造等几何 LayoutParams（mapHost/clipHost 可能是 CoordinatorLayout 也可能是 FrameLayout）。 */
  private ViewGroup.LayoutParams makeLayoutParams(ViewGroup parent, int w, int h, int left, int top) {
    // CoordinatorLayout gets its own params type; any other parent receives FrameLayout params
    // with the same margins.
    if (parent instanceof CoordinatorLayout) {
      CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(w, h);
      lp.leftMargin = left;
      lp.topMargin = top;
      return lp;
    }
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
    lp.leftMargin = left;
    lp.topMargin = top;
    return lp;
  }

  /**
   * 触摸拦截：DOWN 点在钓点 Marker 上 → 整段手势自己处理 tap；否则把坐标从 shim 重映射
   * 后 dispatchTouchEvent 给 WebView，让地图区域也能正常滚动页面。
   */
  private boolean handleShimTouch(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // DOWN 时判定按压点归属，整段手势按此处理
      pressedMarker = hitMarker(event.getX(), event.getY());
      shimMoved = false;
      shimDownX = event.getX();
      shimDownY = event.getY();
      Log.d(TAG, "shim DOWN @" + event.getX() + "," + event.getY()
        + " marker=" + (pressedMarker != null) + " markers=" + markers.size());
      forwardLogged = false;   // 新手势重置日志
    }
    if (pressedMarker != null) {
      // Tap tolerance is 18 dp; at density 3 that is 54 px of finger travel.
      float slopPx = getContext().getResources().getDisplayMetrics().density * 18;
      if (action == MotionEvent.ACTION_MOVE) {
        // 移出容差即视为拖动，抬起时不算点击
        shimMoved = shimMoved
            || Math.hypot(event.getX() - shimDownX, event.getY() - shimDownY) > slopPx;
      } else if (action == MotionEvent.ACTION_UP) {
        // A tap fires only if the finger never left the tolerance; an id missing from the map
        // yields null, which dispatchTap ignores.
        if (!shimMoved) dispatchTap(markerToWater.get(pressedMarker.getId()));
        pressedMarker = null;
      } else if (action == MotionEvent.ACTION_CANCEL) {
        pressedMarker = null;
      }
      return true;   // 钓点按住期间拦截所有事件，不透传
    }
    // 地图区域：坐标从 shim→WebView 重映射后转给 WebView，保留滚动能力
    return forwardToWebView(event);
  }

  /**
   * 把当前事件从 shim 坐标系重映射后转发给 WebView。先 dispatchTouchEvent，未消费再 onTouchEvent；
   * 日志里打出转发后坐标与结果。
   */
  private boolean forwardToWebView(MotionEvent event) {
    // Without a WebView the event is still consumed and nothing is forwarded.
    WebView wv = getBridge() == null ? null : getBridge().getWebView();
    if (wv == null || touchShim == null) {
      Log.w(TAG, "forward skipped: webView=" + wv + " shim=" + touchShim);
      return true;
    }
    int action = event.getActionMasked();
    // A copy is offset so the shim's own event keeps its coordinates; the copy is recycled once
    // dispatched.
    MotionEvent copy = MotionEvent.obtain(event);
    int[] shimLoc = new int[2];
    int[] webLoc = new int[2];
    touchShim.getLocationOnScreen(shimLoc);
    wv.getLocationOnScreen(webLoc);
    // Example: shim on screen at (0,800) and WebView at (0,200) shifts the event 600 px down into
    // WebView coordinates.
    copy.offsetLocation(shimLoc[0] - webLoc[0], shimLoc[1] - webLoc[1]);
    boolean dispatched = wv.dispatchTouchEvent(copy);
    // onTouchEvent is tried only when dispatchTouchEvent did not consume the copy.
    boolean onTouch = !dispatched && wv.onTouchEvent(copy);
    if (!forwardLogged && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
      forwardLogged = true;
      Log.d(TAG, "forward " + MotionEvent.actionToString(action)
        + " shim@" + event.getX() + "," + event.getY()
        + " -> web@" + copy.getX() + "," + copy.getY()
        + " dispatch=" + dispatched + " onTouch=" + onTouch
        + " web@" + webLoc[0] + "," + webLoc[1]
        + " size=" + wv.getWidth() + "x" + wv.getHeight());
    }
    // The end of a gesture resets the flag, so the next gesture logs once again.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) forwardLogged = false;
    copy.recycle();
    // Returning true on DOWN keeps the rest of the gesture flowing to the shim, which is what lets
    // every later event be forwarded.
    return true;
  }

  /** 命中检测：把 Marker 经 Projection 投到屏幕，取最近且落在阈值内者。 */
  private Marker hitMarker(float x, float y) {
    // Returns null until the map and its projection exist, so touches then go to the WebView.
    if (aMap == null) return null;
    Projection proj = aMap.getProjection();
    if (proj == null) return null;
    float density = getContext().getResources().getDisplayMetrics().density;
    float thresholdPx = density * 40;   // 宽松阈值，便于手指点中
    Marker best = null;
    // bestDist starts at the 40 dp threshold and shrinks, so the nearest marker wins; with <= a
    // tie goes to the later marker in the list.
    float bestDist = thresholdPx;
    for (Marker m : markers) {
      // Marker positions are projected into map-view pixels, which line up with shim coordinates
      // because both share geometry and translation.
      PointF p = new PointF(proj.toScreenLocation(m.getPosition()));
      float d = (float)Math.hypot(p.x - x, p.y - y);
      if (d <= bestDist) { bestDist = d; best = m; }
    }
    return best;
  }

  /**
   * 设地图手势：只读时禁用拖动和缩放；缩放控件、旋转、倾斜一律关闭。
   */
  private void applyGestures(boolean readOnly) {
    // Before the map exists this is a no-op; ensureMapView applies the defaults once the map is
    // built.
    if (aMap == null) return;
    UiSettings u = aMap.getUiSettings();
    u.setZoomControlsEnabled(false);
    u.setRotateGesturesEnabled(false);
    u.setTiltGesturesEnabled(false);
    u.setScrollGesturesEnabled(!readOnly);
    u.setZoomGesturesEnabled(!readOnly);
  }

  /** 渲染钓点图层。spots 为 [{waterId,name,kind,banned,points?,center?}, ...]。 */
  @PluginMethod
  public void setSpots(PluginCall call) {
    if (!privacyReady) { call.reject("\u8bf7\u5148\u540c\u610f\u9690\u79c1\u653f\u7b56", "PRIVACY_NOT_GRANTED"); return; }
    JSArray arr = call.getArray("spots");
    // The spots are serialised before switching threads; a missing array becomes an empty list,
    // which just clears the map.
    final String spotsJson = arr != null ? arr.toString() : "[]";
    getActivity().runOnUiThread(() -> {
      try {
        ensureMapView();
        // clear() removes every overlay, including the location dot, so all id maps and lists are
        // reset to match.
        aMap.clear();
        markerToWater.clear();
        polygonToWater.clear();
        polylineToWater.clear();
        polygons.clear();
        markers.clear();
        myLocationMarker = null;   // aMap.clear() 已移除图标，丢引用以便 drawMyLocation 重建
        JSONArray spots = new JSONArray(spotsJson);
        float density = getContext().getResources().getDisplayMetrics().density;
        for (int i = 0; i < spots.length(); i++) {
          JSONObject s = spots.optJSONObject(i);
          if (s == null) continue;
          String waterId = s.optString("waterId", "");
          String name = s.optString("name", "");
          String kind = s.optString("kind", "");
          boolean banned = s.optBoolean("banned", false);
          int stroke = banned ? COLOR_BANNED : COLOR_NORMAL;
          int fill = banned ? FILL_BANNED : FILL_NORMAL;
          JSONArray points = s.optJSONArray("points");

          // A polygon needs at least 3 points and a line at least 2; other kinds or shorter lists
          // draw no shape, but a center marker can still be added.
          if ("polygon".equals(kind) && points != null && points.length() >= 3) {
            PolygonOptions po = new PolygonOptions();
            for (int j = 0; j < points.length(); j++) {
              JSONObject p = points.optJSONObject(j);
              if (p != null) po.add(new LatLng(p.optDouble("lat"), p.optDouble("lng")));
            }
            po.strokeColor(stroke).strokeWidth(2 * density).fillColor(fill);
            Polygon polygon = aMap.addPolygon(po);
            polygonToWater.put(polygon.getId(), waterId);
            polygons.add(polygon);
          } else if ("line".equals(kind) && points != null && points.length() >= 2) {
            PolylineOptions lo = new PolylineOptions().color(stroke).width(4 * density);
            for (int j = 0; j < points.length(); j++) {
              JSONObject p = points.optJSONObject(j);
              if (p != null) lo.add(new LatLng(p.optDouble("lat"), p.optDouble("lng")));
            }
            Polyline polyline = aMap.addPolyline(lo);
            // Polyline taps come through the map's polyline click listener, not through hitMarker
            // or the polygon test.
            polylineToWater.put(polyline.getId(), waterId);
          }

          // 中心点 Marker（有 center 即画，给钓点一个点击热区）
          JSONObject c = s.optJSONObject("center");
          if (c != null) {
            // 默认气泡：可钓为色相 210（蓝），禁钓为色相 0（红）
            MarkerOptions mo = new MarkerOptions()
                .position(new LatLng(c.optDouble("lat"), c.optDouble("lng")))
                .title(name)
                .anchor(0.5f, 1.0f)
                .icon(BitmapDescriptorFactory.defaultMarker(
                    banned ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_AZURE));
            // The SDK-assigned marker id is the key that the marker tap paths use to find the
            // waterId.
            Marker m = aMap.addMarker(mo);
            markerToWater.put(m.getId(), waterId);
            markers.add(m);
          }
        }
        // Re-adds the location dot that clear() removed, if a location is set.
        drawMyLocation();
        call.resolve();
      } catch (Exception e) {
        Log.e(TAG, "setSpots failed", e);
        call.reject("\u56fe\u5c42\u52a0\u8f7d\u5931\u8d25\uff1a" + e.getMessage(), "MAP_SET_SPOTS_FAILED");
      }
    });
  }

  /** 移动相机到坐标。 */
  @PluginMethod
  public void moveTo(PluginCall call) {
    // A point of exactly 0,0 is treated as missing and rejected; the default zoom is 11.5.
    if (!privacyReady) { call.reject("\u8bf7\u5148\u540c\u610f\u9690\u79c1\u653f\u7b56", "PRIVACY_NOT_GRANTED"); return; }
    double lat = call.getDouble("lat", 0.0);
    double lng = call.getDouble("lng", 0.0);
    double zoom = call.getDouble("zoom", 11.5);
    if (lat == 0 && lng == 0) { call.reject("\u7f3a\u5c11\u6709\u6548\u5750\u6807", "MAP_BAD_COORDS"); return; }
    getActivity().runOnUiThread(() -> {
      try {
        ensureMapView();
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
            new LatLng(lat, lng), (float) zoom));
        call.resolve();
      } catch (Exception e) {
        // Failures here are rejected without being logged.
        call.reject("\u5730\u56fe\u79fb\u52a8\u5931\u8d25\uff1a" + e.getMessage(), "MAP_MOVE_FAILED");
      }
    });
  }

  /**
   * 画定位标记：自绘位图（浅蓝大圈 + 白圈 + 蓝色实心圆）。
   */
  @PluginMethod
  public void setMyLocation(PluginCall call) {
    if (!privacyReady) { call.reject("\u8bf7\u5148\u540c\u610f\u9690\u79c1\u653f\u7b56", "PRIVACY_NOT_GRANTED"); return; }
    double lat = call.getDouble("lat", 0.0);
    double lng = call.getDouble("lng", 0.0);
    if (lat == 0 && lng == 0) { call.reject("\u7f3a\u5c11\u6709\u6548\u5750\u6807", "MAP_BAD_COORDS"); return; }
    getActivity().runOnUiThread(() -> {
      try {
        ensureMapView();
        // Coordinates are stored before drawing so later setSpots calls and new MapViews can
        // redraw the dot.
        myLat = lat;
        myLng = lng;
        hasMyLocation = true;
        drawMyLocation();
        call.resolve();
      } catch (Exception e) {
        Log.e(TAG, "setMyLocation failed", e);
        call.reject("\u5b9a\u4f4d\u56fe\u5c42\u663e\u793a\u5931\u8d25\uff1a" + e.getMessage(), "MAP_MY_LOCATION_FAILED");
      }
    });
  }

  /** 清定位标记。幂等。 */
  @PluginMethod
  public void clearMyLocation(PluginCall call) {
    // Not gated on privacy and never creates the map; clearing hasMyLocation stops later redraws
    // from bringing the dot back.
    getActivity().runOnUiThread(() -> {
      try {
        hasMyLocation = false;
        if (myLocationMarker != null) {
          myLocationMarker.remove();
          myLocationMarker = null;
        }
        call.resolve();
      } catch (Exception e) {
        Log.e(TAG, "clearMyLocation failed", e);
        call.resolve();   // 清空失败不报错（幂等）
      }
    });
  }

  /** 重/首绘定位标记（每次移除旧标记后重建）。 */
  private void drawMyLocation() {
    // No-op until a location is set and the map exists; the old marker is removed first so only
    // one dot is shown.
    if (!hasMyLocation || aMap == null) return;
    if (myLocationMarker != null) {
      myLocationMarker.remove();
      myLocationMarker = null;
    }
    // Centre anchor puts the dot's middle on the coordinate; zIndex 20 places it above overlays
    // with a lower zIndex.
    myLocationMarker = aMap.addMarker(new MarkerOptions()
        .position(new LatLng(myLat, myLng))
        .anchor(0.5f, 0.5f)
        .zIndex(20f)
        .icon(BitmapDescriptorFactory.fromBitmap(myLocationBitmap())));
  }

  private Bitmap myLocationBitmap() {
    // Built at the density current on first use and then reused.
    if (myLocationIcon != null) return myLocationIcon;
    float density = getContext().getResources().getDisplayMetrics().density;
    // Example: density 3 gives a 72 px square with radii 36, about 25.9 and about 17.3 px; 0x33
    // alpha is 51 of 255, about 20%.
    int size = Math.max(1, Math.round(density * 24));
    Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    float cx = size / 2f, cy = size / 2f;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 大色圈（蓝，约 20% 不透明）
    p.setColor(0x331890FF);
    c.drawCircle(cx, cy, size * 0.5f, p);
    // 白圈 + 内蓝实心圆
    p.setColor(Color.WHITE);
    c.drawCircle(cx, cy, size * 0.36f, p);
    p.setColor(COLOR_NORMAL);
    c.drawCircle(cx, cy, size * 0.24f, p);
    myLocationIcon = b;
    return myLocationIcon;
  }

  /** 单次定位（取系统最近一次位置；无位置时引导稍后重试）。 */
  @PluginMethod
  public void locate(PluginCall call) {
    // With either permission already granted it locates at once; otherwise Capacitor asks and
    // calls onLocationPermission by name.
    if (hasAnyLocationPermission()) { doLocate(call); return; }
    requestPermissionForAlias("location", call, "onLocationPermission");
  }

  @PermissionCallback
  private void onLocationPermission(PluginCall call) {
    if (hasAnyLocationPermission()) doLocate(call);
    else call.reject("\u5b9a\u4f4d\u6743\u9650\u672a\u6388\u4e88", "LOCATION_DENIED");
  }

  private boolean hasAnyLocationPermission() {
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
           == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
           == PackageManager.PERMISSION_GRANTED;
  }

  // Permission is checked again because this also runs from the permission callback.
  private void doLocate(PluginCall call) {
    try {
      if (!hasAnyLocationPermission()) { call.reject("\u5b9a\u4f4d\u6743\u9650\u672a\u6388\u4e88", "LOCATION_DENIED"); return; }
      boolean fine = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;
      LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
      Location loc = null;
      if (lm != null) {
        // GPS is only queried with fine permission; a SecurityException or a null result falls
        // back to the network provider.
        if (fine) { try { loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (SecurityException ignored) {} }
        if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }
      if (loc == null) {
        // Only the cached last-known fix is read; no new fix is requested, so a device with no
        // recent fix rejects here.
        call.reject("\u6682\u65f6\u62ff\u4e0d\u5230\u5b9a\u4f4d\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u5b9a\u4f4d\u5df2\u5f00\u542f\u540e\u91cd\u8bd5", "LOCATION_UNAVAILABLE");
        return;
      }
      JSObject data = new JSObject();
      data.put("lat", loc.getLatitude());
      data.put("lng", loc.getLongitude());
      // Accuracy is the fix's radius in metres as reported by Location.
      data.put("accuracy", loc.getAccuracy());
      call.resolve(data);
    } catch (SecurityException e) {
      call.reject("\u5b9a\u4f4d\u6743\u9650\u672a\u6388\u4e88", "LOCATION_DENIED");
    } catch (Exception e) {
      Log.e(TAG, "locate failed", e);
      call.reject("\u5b9a\u4f4d\u5931\u8d25\uff1a" + e.getMessage(), "LOCATION_FAILED");
    }
  }

  // ---------- 内部 ----------

  private void ensureMapView() {
    // Idempotent: the map, its listeners and mapHost are set up once per MapView lifetime.
    if (mapView != null) return;
    Context ctx = getContext();
    mapView = new MapView(ctx);
    // MapView is driven through its lifecycle by hand; later pause and resume are forwarded by
    // handleOnPause and handleOnResume.
    mapView.onCreate(null);
    mapView.onResume();
    aMap = mapView.getMap();
    // The exception is caught by the calling plugin method and turned into a rejection.
    if (aMap == null) {
      throw new IllegalStateException("\u5730\u56fe\u5f15\u64ce\u521d\u59cb\u5316\u5931\u8d25\uff08\u8bf7\u6838\u5bf9\u9ad8\u5fb7 Key \u7684\u7b7e\u540d\u4e0e\u5305\u540d\uff09");
    }
    // 默认开启拖动/缩放手势；show 时按 readOnly 重设
    applyGestures(/*readOnly*/ false);
    // Handles marker taps that reach the map itself, as in direct mode where no shim covers it;
    // returning true suppresses the default info window.
    aMap.setOnMarkerClickListener(marker -> {
      dispatchTap(markerToWater.get(marker.getId()));
      return true; // 消费，不弹默认 InfoWindow
    });
    // 地图空白处 → 命中多边形 → 回传 waterId
    aMap.setOnMapClickListener(latlng -> {
      // Polygons are tested in setSpots order and only the first containing one is reported.
      for (Polygon poly : polygons) {
        if (poly.contains(latlng)) {
          dispatchTap(polygonToWater.get(poly.getId()));
          break;
        }
      }
    });
    // 折线点击 → 回传 waterId
    aMap.setOnPolylineClickListener(polyline -> dispatchTap(polylineToWater.get(polyline.getId())));
    // mapLoaded carries an empty payload.
    aMap.setOnMapLoadedListener(() -> notifyListeners("mapLoaded", new JSObject()));

    // MapView 作为 WebView 的兄弟放进同一容器（见 class doc）
    WebView wv = getBridge().getWebView();
    ViewGroup wvParent = (ViewGroup) wv.getParent();
    // The WebView's parent is preferred; the activity content view is used only when the WebView
    // has no parent.
    mapHost = wvParent != null ? wvParent : getActivity().findViewById(android.R.id.content);
    // mapView 先不入树，首次 show 再显式加进容器。

    // 补绘定位标记（如已有定位）
    drawMyLocation();
  }

  private void dispatchTap(String waterId) {
    // Null or empty ids, including lookups that found no mapping, send no event.
    if (waterId == null || waterId.isEmpty()) return;
    JSObject data = new JSObject();
    data.put("waterId", waterId);
    notifyListeners("markerTap", data);
  }

  @Override
  protected void handleOnPause() {
    // Forwards the host's pause to the map once it exists.
    if (mapView != null) mapView.onPause();
  }

  @Override
  protected void handleOnResume() {
    if (mapView != null) mapView.onResume();
  }

  @Override
  protected void handleOnDestroy() {
    // Dropping mapView makes the next ensureMapView build a fresh map; privacyReady is also
    // cleared, so setPrivacyAgreed must be called again.
    if (mapView != null) {
      mapView.onDestroy();
      mapView = null;
      aMap = null;
      myLocationMarker = null;   // 与 mapView 同生命周期释放
    }
    privacyReady = false;
  }
}
