/*
 * Drives the YdMap plugin end to end under Robolectric. Each test posts JSON messages into the
 * WebView's androidBridge interface the way the page would, then reads the replies back out of the
 * scripts the bridge evaluates, matching them by callback id. Replies arrive asynchronously, so
 * the helpers alternate real sleeps, which let the plugin's thread run, with idling the main
 * looper, until an answer appears. Map state is checked through the view tree and the map classes:
 * layout params, visibility, projected screen points and the colours of a rendered bitmap. Touches
 * go straight to the MapView or to the clip's touch shim, and permission prompts are answered by
 * handing the activity the result intent the system would send.
 */
package cn.miradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Runs each job from MainActivity through Capacitor's bridge, the way the page's native-bridge.js calls it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi", shadows = YdMapPluginTest.RecordingWebView.class)
public class YdMapPluginTest {

  /** Keeps every script the bridge sends to the page, not only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * This list is static because Robolectric creates the shadow itself, so tests can only reach
     * it through the class. It outlives each test, which is why start() clears it.
     */
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  // A fishable pond (polygon and centre), a banned river (line only), a banned spot with no waterId.
  private static final String SPOTS = "{\"spots\":["
      + "{\"waterId\":\"pond\",\"kind\":\"polygon\",\"banned\":false,\"center\":{\"lat\":30,\"lng\":120},\"points\":["
      + "{\"lat\":29.98,\"lng\":119.98},{\"lat\":29.98,\"lng\":120.02},{\"lat\":30.02,\"lng\":120.02},{\"lat\":30.02,\"lng\":119.98}]},"
      + "{\"waterId\":\"river\",\"kind\":\"line\",\"banned\":true,\"points\":["
      + "{\"lat\":30.03,\"lng\":119.97},{\"lat\":30.03,\"lng\":120.03}]},"
      + "{\"waterId\":\"\",\"kind\":\"point\",\"banned\":true,\"center\":{\"lat\":29.97,\"lng\":119.97}}]}";
  private static final String SHOW = "{\"x\":0,\"y\":0,\"w\":300,\"h\":300}";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  /**
   * This starts at 0 in every test because JUnit makes a new instance per test method. Ids only
   * need to be unique within one test, since the recorded scripts are cleared in start().
   */
  private int nextId;

  @Before
  public void start() {
    // Without this clear, answers left over from earlier tests would match here, because callback
    // ids repeat from test to test.
    RecordingWebView.scripts.clear();
    // ShadowWebView reports this package from WebView.getCurrentWebViewPackage. It has to be set
    // before setup() creates the activity and its bridge.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "140.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup() takes the activity through create, start, resume and visible. By the next line
    // onCreate has registered the plugin and built the bridge, and the decor view is attached so
    // find() can search it.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  /**
   * Posts the same JSON that native-bridge.js hands to the androidBridge interface, and returns
   * the callback id that the answer will carry. The answer itself is read later through answers().
   */
  private String send(String method, String options) {
    String id = String.valueOf(++nextId);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"" + id + "\",\"pluginId\":\"YdMap\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"type\":\"message\"}");
    return id;
  }

  /** Every answer the page got for a callback id, after the bridge's threads settled. */
  private List<JSONObject> answers(String id) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    String prefix = "window.Capacitor.fromNative(";
    for (String s : RecordingWebView.scripts) {
      if (!s.startsWith(prefix)) continue;
      // Strips the wrapper, meaning the prefix and the closing parenthesis at the end, leaving the
      // JSON argument: window.Capacitor.fromNative({...}) gives {...}.
      JSONObject a = new JSONObject(s.substring(prefix.length(), s.length() - 1));
      // Listener events come back under the id of their addListener call, so this also collects
      // events.
      if (id.equals(a.getString("callbackId"))) found.add(a);
    }
    return found;
  }

  /**
   * Each round sleeps 20 ms of real time so the plugin's own thread can run, then advances the
   * paused main looper by 20 ms so whatever that thread posted to the UI thread runs. Five rounds
   * let a job pass between the threads a few times.
   */
  private void settle() throws InterruptedException {
    for (int i = 0; i < 5; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }
  }

  private JSONObject call(String method, String options) throws Exception {
    return await(send(method, options));
  }

  private JSONObject await(String id) throws Exception {
    // Polls for up to 200 settles, about 20 s of real sleeping, and returns the first answer for
    // the id. It throws if no answer ever arrives.
    for (int i = 0; i < 200; i++) {
      settle();
      List<JSONObject> a = answers(id);
      if (!a.isEmpty()) return a.get(0);
    }
    throw new AssertionError("no answer to call " + id);
  }

  private static void assertResolved(JSONObject answer) throws Exception {
    assertTrue(answer.toString(), answer.getBoolean("success"));
  }

  private static void assertRejected(String code, JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    assertEquals(code, answer.getJSONObject("error").getString("code"));
  }

  private List<JSONObject> events(String listenerId) throws Exception {
    // Settles only once, so the event checks expect the plugin to emit promptly. The exact counts
    // asserted in the tests rely on addListener itself sending no answer on the listener's id.
    settle();
    List<JSONObject> data = new ArrayList<>();
    for (JSONObject a : answers(listenerId)) data.add(a.getJSONObject("data"));
    return data;
  }

  private String listen(String eventName) {
    return send("addListener", "{\"eventName\":\"" + eventName + "\"}");
  }

  /**
   * This must come before any map call. Until then show, setSpots, moveTo and setMyLocation reject
   * with PRIVACY_NOT_GRANTED, as the first test checks.
   */
  private void agree() throws Exception {
    assertResolved(call("setPrivacyAgreed", "{}"));
  }

  /**
   * Searches depth-first in child order, testing the view itself first. It returns the first
   * match, or null, which is what mapView() gives before show has added a map.
   */
  private static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T found = find(((ViewGroup) v).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  private MapView mapView() {
    return find(activity.getWindow().getDecorView(), MapView.class);
  }

  /**
   * Gives pixel coordinates inside the MapView under the map's current camera. The same numbers
   * serve as touch coordinates for events dispatched to the map.
   */
  private Point screen(double lat, double lng) {
    return mapView().getMap().getProjection().toScreenLocation(new LatLng(lat, lng));
  }

  /** Scrolls the page as a frame after a scroll would: the tree observer hears of it. */
  private void scrollWebView(int y) throws Exception {
    webView.scrollTo(0, y);
    // dispatchOnScrollChanged is not public, so it is looked up by reflection and made accessible
    // before being called on the WebView's observer.
    Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
    dispatch.setAccessible(true);
    dispatch.invoke(webView.getViewTreeObserver());
  }

  /** The map at 300 x 300 dp centred on the pond at zoom 12, with the spots drawn. */
  private void showSpots(String show) throws Exception {
    agree();
    assertResolved(call("show", show));
    assertResolved(call("moveTo", "{\"lat\":30,\"lng\":120,\"zoom\":12}"));
    assertResolved(call("setSpots", SPOTS));
  }

  /** The colour the map shows at a point, dy pixels below it. */
  private int pixel(double lat, double lng, int dy) {
    // Drawing into a bitmap paints real pixels only because the class runs in the NATIVE graphics
    // mode. dy is in pixels, so the pin checks use -40 to read the marker icon above its position.
    MapView map = mapView();
    Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
    map.draw(new Canvas(b));
    Point p = screen(lat, lng);
    // Bitmap.getPixel throws if the point plus dy falls outside the map.
    return b.getPixel(p.x, p.y + dy);
  }

  private static boolean blue(int c) {
    // The margin of 20 keeps the map's background, 0xF2EFE9 in MapView, from counting as a colour:
    // its red of 242 and blue of 233 pass neither this test nor red().
    return Color.blue(c) > Color.red(c) + 20;
  }

  private static boolean red(int c) {
    return Color.red(c) > Color.blue(c) + 20;
  }

  private static void touch(View v, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Builds a single-pointer event with metaState 0 and the same time for down and event.
    // Dispatch is synchronous, so the view has finished with the event before it is recycled.
    MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
  }

  private static void drag(View v, float x, float y, float dx, float dy) {
    // Sends six events in all: DOWN, four MOVEs at even quarters of the way, and UP at the end
    // point. The clip shim test counts exactly these six.
    touch(v, MotionEvent.ACTION_DOWN, x, y);
    for (int i = 1; i <= 4; i++) touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
    touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
  }

  private static void tap(View v, Point p) {
    // There is no MOVE in between, so MapView's dragged flag stays false and the UP is treated as
    // a tap.
    touch(v, MotionEvent.ACTION_DOWN, p.x, p.y);
    touch(v, MotionEvent.ACTION_UP, p.x, p.y);
  }

  // Job 1
  @Test
  public void mapCallsWaitForConsent() throws Exception {
    assertNotNull(activity.getBridge().getPlugin("YdMap"));
    assertRejected("PRIVACY_NOT_GRANTED", call("show", "{\"x\":0,\"y\":0,\"w\":100,\"h\":100}"));
    assertRejected("PRIVACY_NOT_GRANTED", call("setSpots", "{\"spots\":[]}"));
    assertRejected("PRIVACY_NOT_GRANTED", call("moveTo", "{\"lat\":30,\"lng\":120}"));
    assertRejected("PRIVACY_NOT_GRANTED", call("setMyLocation", "{\"lat\":30,\"lng\":120}"));
    // The rejected show must leave no MapView anywhere in the window.
    assertEquals(null, mapView());
    agree();
    assertResolved(call("show", "{\"x\":0,\"y\":0,\"w\":100,\"h\":100}"));
    assertNotNull(mapView());
  }

  // Job 2
  @Test
  public void showPlacesTheMapAtTheRectAndHideHidesIt() throws Exception {
    agree();
    assertResolved(call("show", "{\"x\":10,\"y\":20,\"w\":100,\"h\":50}"));
    MapView map = mapView();
    // The map is added beside the WebView in the WebView's parent, not inside the WebView.
    assertSame(webView.getParent(), map.getParent());
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) map.getLayoutParams();
    // The density is 3, so x 10, y 20, w 100 and h 50 dp become margins of 30 and 60 and a size of
    // 300 × 150 px.
    assertEquals(30, lp.leftMargin);
    assertEquals(60, lp.topMargin);
    assertEquals(300, lp.width);
    assertEquals(150, lp.height);
    assertEquals(View.VISIBLE, map.getVisibility());

    assertResolved(call("hide", "{}"));
    assertEquals(View.GONE, map.getVisibility());

    // Zero width and height reuse the same MapView and stretch it to MATCH_PARENT, as the next
    // asserts check.
    assertResolved(call("show", "{\"x\":0,\"y\":0,\"w\":0,\"h\":0}"));
    assertSame(map, mapView());
    assertEquals(View.VISIBLE, map.getVisibility());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, map.getLayoutParams().width);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, map.getLayoutParams().height);
  }

  // Job 3
  @Test
  public void clipModeShiftsTheMapInItsSlotAndFollowsScroll() throws Exception {
    agree();
    // Clip mode wraps the map in a FrameLayout beside the WebView. clipY 100 and clipH 200 dp give
    // that frame a 300 px top margin and a 600 px height. Inside it the map is shifted by (y -
    // clipY) × 3 = (150 - 100) × 3 = 150 px.
    assertResolved(call("show", "{\"x\":0,\"y\":150,\"w\":200,\"h\":100,\"clipY\":100,\"clipH\":200}"));
    MapView map = mapView();
    FrameLayout clip = (FrameLayout) map.getParent();
    assertSame(webView.getParent(), clip.getParent());
    ViewGroup.MarginLayoutParams clp = (ViewGroup.MarginLayoutParams) clip.getLayoutParams();
    assertEquals(300, clp.topMargin);
    assertEquals(600, clp.height);
    assertEquals(150f, map.getTranslationY(), 0.01f);

    // With contentY set, the map's shift is recomputed from the page's scroll each time the tree
    // observer reports one.
    String follow = "{\"x\":0,\"y\":150,\"w\":200,\"h\":100,\"clipY\":100,\"clipH\":200,\"contentY\":300}";
    assertResolved(call("show", follow));
    scrollWebView(450);
    // (300 - 450 / 3) * 3 - 100 * 3
    assertEquals(150f, map.getTranslationY(), 0.01f);
    assertEquals(View.VISIBLE, map.getVisibility());
    // At 1500 px the same sum gives (300 - 500) × 3 - 300 = -900. The 300 px tall map then lies
    // wholly above the clip and is expected to be GONE.
    scrollWebView(1500);
    assertEquals(View.GONE, map.getVisibility());

    // Shown again after a hide, the map comes back with its touch shim.
    assertResolved(call("hide", "{}"));
    // Scrolling back to 450 while the map is hidden returns the page to where the map fits its
    // clip before show is called again.
    scrollWebView(450);
    assertResolved(call("show", follow));
    assertEquals(View.VISIBLE, map.getVisibility());
    // The shim is the clip's last child, which places it above the map.
    assertEquals(View.VISIBLE, clip.getChildAt(clip.getChildCount() - 1).getVisibility());
  }

  // Job 4
  @Test
  public void readOnlyStopsDraggingTheMap() throws Exception {
    agree();
    assertResolved(call("show", "{\"x\":0,\"y\":0,\"w\":300,\"h\":300,\"readOnly\":true}"));
    assertResolved(call("moveTo", "{\"lat\":30,\"lng\":120,\"zoom\":12}"));
    MapView map = mapView();
    Point before = screen(30, 120);
    // Drags 200 × 100 px from (300, 300), well past the touch slop, so the map would pan if scroll
    // gestures were on.
    drag(map, 300, 300, 200, 100);
    assertEquals(before, screen(30, 120));

    // A later show with readOnly false turns dragging back on for the same map.
    assertResolved(call("show", "{\"x\":0,\"y\":0,\"w\":300,\"h\":300,\"readOnly\":false}"));
    drag(map, 300, 300, 200, 100);
    assertNotEquals(before, screen(30, 120));
  }

  // Job 11
  @Test
  public void mapLoadedReachesThePage() throws Exception {
    // The listener is added before consent and before the map exists. The single event follows
    // MapView's first layout at a non-zero size.
    String listener = listen("mapLoaded");
    agree();
    assertResolved(call("show", "{\"x\":0,\"y\":0,\"w\":100,\"h\":100}"));
    assertEquals(1, events(listener).size());
  }

  // Job 12
  @Test
  public void pauseStopsTapsResumeRestoresThemAndDestroyRunsClean() throws Exception {
    String listener = listen("markerTap");
    agree();
    assertResolved(call("show", "{\"x\":0,\"y\":0,\"w\":300,\"h\":300}"));
    assertResolved(call("moveTo", "{\"lat\":30,\"lng\":120,\"zoom\":12}"));
    assertResolved(call("setSpots", "{\"spots\":[{\"waterId\":\"w1\",\"center\":{\"lat\":30,\"lng\":120}}]}"));
    Point pin = screen(30, 120);
    // The pin's icon is drawn above its point, so the tap aims 20 px higher.
    pin.offset(0, -20);
    // Pausing the activity must reach the MapView, which then drops touches and produces no tap.
    controller.pause();
    tap(mapView(), pin);
    assertTrue(events(listener).isEmpty());
    controller.resume();
    tap(mapView(), pin);
    assertEquals("w1", events(listener).get(0).getString("waterId"));
    // After destroy the tap must add no event, so the count stays at the one from the resumed tap.
    controller.pause().stop().destroy();
    tap(mapView(), pin);
    assertEquals(1, events(listener).size());
  }

  // Job 5
  @Test
  public void spotsAreDrawnInTheirColoursAndReplaced() throws Exception {
    showSpots(SHOW);
    // This fill check lies inside the pond's square but away from its pin. The pin checks read 40
    // px above each point, where the icon is.
    assertTrue(blue(pixel(29.99, 120.01, 0)));   // pond's fill
    assertTrue(blue(pixel(30, 120, -40)));       // pond's pin
    assertTrue(red(pixel(30.03, 120, 0)));       // river's line
    assertTrue(red(pixel(29.97, 119.97, -40)));  // banned spot's pin
    // A point outside every overlay gives the plain background, used as the reference below.
    int ground = pixel(29.995, 119.96, 0);

    // Replacing the spots removes the pond's polygon and the river. The pin at the pond's centre
    // turns red because this one spot is banned.
    assertResolved(call("setSpots", "{\"spots\":[{\"waterId\":\"w\",\"banned\":true,\"center\":{\"lat\":30,\"lng\":120}}]}"));
    assertTrue(red(pixel(30, 120, -40)));
    assertEquals(ground, pixel(29.99, 120.01, 0));
    assertEquals(ground, pixel(30.03, 120, 0));

    // An object with no spots key clears every spot.
    assertResolved(call("setSpots", "{}"));
    assertEquals(ground, pixel(30, 120, -40));
  }

  // Job 6
  @Test
  public void moveToCentresTheMapOnTheSpot() throws Exception {
    showSpots(SHOW);
    assertResolved(call("moveTo", "{\"lat\":29.97,\"lng\":119.97,\"zoom\":14}"));
    // The target lands at the centre of the 900 × 900 px map.
    assertEquals(new Point(450, 450), screen(29.97, 119.97));
    assertTrue(red(pixel(29.97, 119.97, -40)));
    assertRejected("MAP_BAD_COORDS", call("moveTo", "{\"lat\":0,\"lng\":0}"));
  }

  // Job 7
  @Test
  public void locationDotStaysOverRedrawsUntilCleared() throws Exception {
    // clearMyLocation resolves even before consent, when no dot is shown.
    assertResolved(call("clearMyLocation", "{}"));
    showSpots(SHOW);
    // The colour is compared for exact equality, so the dot must paint exactly this colour at the
    // sampled point, with no blending.
    int dot = 0xFF1890FF;
    assertNotEquals(dot, pixel(29.96, 120.03, 0));
    assertResolved(call("setMyLocation", "{\"lat\":29.96,\"lng\":120.03}"));
    assertEquals(dot, pixel(29.96, 120.03, 0));
    // Redrawing the spots must not remove the dot.
    assertResolved(call("setSpots", SPOTS));
    assertEquals(dot, pixel(29.96, 120.03, 0));
    assertResolved(call("clearMyLocation", "{}"));
    assertNotEquals(dot, pixel(29.96, 120.03, 0));
    // Clearing a second time, with no dot left, still resolves.
    assertResolved(call("clearMyLocation", "{}"));
    assertRejected("MAP_BAD_COORDS", call("setMyLocation", "{\"lat\":0,\"lng\":0}"));
  }

  // Job 9
  @Test
  public void tapsOnAMarkerPolygonOrLineSendTheirWaterId() throws Exception {
    String listener = listen("markerTap");
    showSpots(SHOW);
    MapView map = mapView();
    Point pin = screen(30, 120);
    pin.offset(0, -40);
    // Five taps in order: the pond's pin, the pond's fill, the river's line, the banned spot's pin
    // and bare ground. Only the first three are expected to send events.
    tap(map, pin);
    // AMap has no polygon listener, so this tap reaches the plugin as a map click, and the plugin
    // has to match that point to the pond.
    tap(map, screen(29.99, 120.01));
    tap(map, screen(30.03, 120));
    pin = screen(29.97, 119.97);
    pin.offset(0, -40);
    // This spot's waterId is empty, and tapping it is expected to send nothing.
    tap(map, pin);
    tap(map, screen(29.995, 119.96));
    List<JSONObject> taps = events(listener);
    assertEquals(3, taps.size());
    assertEquals("pond", taps.get(0).getString("waterId"));
    assertEquals("pond", taps.get(1).getString("waterId"));
    assertEquals("river", taps.get(2).getString("waterId"));
  }

  // Job 10
  @Test
  public void clipShimTapsMarkersAndPassesOtherTouchesToThePage() throws Exception {
    String listener = listen("markerTap");
    // y equals clipY, so the map sits at the top of the clip with no shift, and points on the map
    // are the same points on the shim.
    showSpots("{\"x\":0,\"y\":50,\"w\":300,\"h\":300,\"clipY\":50,\"clipH\":300}");
    List<float[]> page = new ArrayList<>();
    // Records every touch the page receives, in the WebView's own coordinates.
    webView.setOnTouchListener((v, e) -> page.add(new float[] { e.getX(), e.getY() }));
    ViewGroup clip = (ViewGroup) mapView().getParent();
    View shim = clip.getChildAt(clip.getChildCount() - 1);
    Point pin = screen(30, 120);

    tap(shim, pin);
    assertEquals("pond", events(listener).get(0).getString("waterId"));
    // A drag that starts on a marker stays with the shim: it counts neither as a tap nor as a
    // touch for the page.
    drag(shim, pin.x, pin.y, 0, 60);
    assertEquals(1, events(listener).size());
    assertTrue(page.isEmpty());

    // A drag that starts on bare map goes wholly to the page, offset by the clip's 150 px top (50
    // dp × 3). The DOWN at y 100 arrives at 250, and the final UP at -100 arrives at 50.
    drag(shim, 800, 100, 0, -200);
    assertEquals(6, page.size());
    assertEquals(800, page.get(0)[0], 0.5f);
    assertEquals(250, page.get(0)[1], 0.5f);
    assertEquals(50, page.get(5)[1], 0.5f);
  }

  private static Location fix(String provider, double lat, double lng, float accuracy) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setAccuracy(accuracy);
    return l;
  }

  /** Sends locate, checks the system was asked for location and answers as the user would. */
  private JSONObject locateAnswering(int answer) throws Exception {
    // Kept so the check below can show that locate made a new request rather than leaving the
    // earlier one in place.
    ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
    String id = send("locate", "{}");
    // Answer only once the plugin thread has left requestPermissions, as the system would.
    CountDownLatch asking = new CountDownLatch(1);
    // execute queues this countdown on the plugin's thread behind the locate job, so it runs only
    // after that job has returned.
    activity.getBridge().execute(asking::countDown);
    assertTrue(asking.await(10, TimeUnit.SECONDS));
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertNotSame(before, asked);
    assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    // Only a grant changes the app's permission state; a denial leaves it as it was.
    if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
    int[] results = new int[asked.requestedPermissions.length];
    Arrays.fill(results, answer);
    // The system answers the request the way Activity expects, which also ends the pending request.
    Intent result = new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    // Activity sends its own permission requests under this who prefix, so the result is routed to
    // the activity's onRequestPermissionsResult and from there to the plugin.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, result);
    return await(id);
  }

  // Job 8
  @Test
  public void locateAsksForPermissionAndAnswersTheLastKnownFix() throws Exception {
    LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    // A precise GPS fix of 5 m and a coarser network fix of 80 m. With full permission the GPS fix
    // is expected.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 30.1, 120.2, 5));
    shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.5, 120.6, 80));

    assertRejected("LOCATION_DENIED", locateAnswering(PackageManager.PERMISSION_DENIED));

    JSONObject gps = locateAnswering(PackageManager.PERMISSION_GRANTED);
    assertResolved(gps);
    assertEquals(30.1, gps.getJSONObject("data").getDouble("lat"), 1e-9);
    assertEquals(120.2, gps.getJSONObject("data").getDouble("lng"), 1e-9);
    assertEquals(5, gps.getJSONObject("data").getDouble("accuracy"), 1e-6);

    // Fine location is revoked and call() answers no prompt, so locate must resolve on what is
    // still granted. The network fix at 30.5 is expected.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertEquals(30.5, call("locate", "{}").getJSONObject("data").getDouble("lat"), 1e-9);

    // With no network fix left and fine location still denied, no usable fix remains.
    shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
    assertRejected("LOCATION_UNAVAILABLE", call("locate", "{}"));
  }
}
