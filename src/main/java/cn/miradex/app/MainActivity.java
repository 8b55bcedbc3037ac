/*
 * Registers YdMapPlugin before super.onCreate, because the bridge is built inside that call with
 * the plugins registered so far.
 */
package cn.miradex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** App start: Capacitor's bridge activity with the YdMap plugin registered. */
public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(YdMapPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
