package com.dorbedor.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plug-ins must be registered before the bridge is built in super.onCreate.
    registerPlugin(ReportExportPlugin.class);
    registerPlugin(SecureSessionPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
