/*
 * Checks that the app starts with both plug-ins registered on its bridge, and that a SecureSession
 * value written through the bridge reads back.
 */
package com.dorbedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsWithBothPluginsAndAnswersTheBridge() throws Exception {
    AppDriver app = new AppDriver();
    assertNotNull(app.activity.getBridge().getPlugin("ReportExport"));
    assertNotNull(app.activity.getBridge().getPlugin("SecureSession"));
    // Runs without the SystemWebView shadow, since no page is loaded or printed.
    assertEquals(true, app.call("SecureSession", "write", "{namespace: 'session', value: 'token'}").getBoolean("success"));
    assertEquals("token", app.call("SecureSession", "read", "{namespace: 'session'}").getJSONObject("data").getString("value"));
  }
}
