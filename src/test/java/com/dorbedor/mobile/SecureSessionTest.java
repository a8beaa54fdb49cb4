/*
 * Calls SecureSession through the bridge. Each listed namespace keeps its own value under its own
 * size limit, and reads null when nothing is stored or after clear. Unknown namespaces and bad
 * values are rejected. A damaged file reads as a failure whose message belongs to the namespace it
 * came from.
 */
package com.dorbedor.mobile;

import static com.dorbedor.mobile.AppDriver.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionTest {
  private AppDriver app;

  @Before
  public void start() {
    // The driver installs the in-memory keystore before launching the activity.
    app = new AppDriver();
  }

  private JSONObject call(String method, String options) throws Exception {
    return app.call("SecureSession", method, options);
  }

  @Test
  public void roundTripsInNamespacesWithTheirOwnLimits() throws Exception {
    // 64 KiB is the session limit; papers take up to 8 MiB, so the same text over it is kept.
    String full = "会".repeat(21845);
    // "会" takes 3 bytes in UTF-8, so full is 21,845 × 3 = 65,535 bytes, just under 64 KiB
    // (65,536), and large is 131,070 bytes, over the session limit but far under 8 MiB.
    String large = full + full;
    assertTrue(call("write", new JSONObject().put("namespace", "session").put("value", full).toString()).getBoolean("success"));
    assertTrue(call("write", new JSONObject().put("namespace", "papers").put("value", large).toString()).getBoolean("success"));
    // Each namespace reads back its own value, so the papers write left session alone.
    assertEquals(full, call("read", "{namespace: 'session'}").getJSONObject("data").getString("value"));
    assertEquals(large, call("read", "{namespace: 'papers'}").getJSONObject("data").getString("value"));
  }

  @Test
  public void readsNullWhenNothingIsStoredAndAfterClear() throws Exception {
    // An empty namespace answers with success and a JSON null value, not an error.
    assertTrue(call("read", "{namespace: 'tutoring'}").getJSONObject("data").isNull("value"));
    call("write", "{namespace: 'tutoring', value: 'chat'}");
    assertTrue(call("clear", "{namespace: 'tutoring'}").getBoolean("success"));
    assertTrue(call("read", "{namespace: 'tutoring'}").getJSONObject("data").isNull("value"));
  }

  @Test
  public void rejectsUnlistedNamespacesAndInvalidValues() throws Exception {
    assertEquals("STORAGE_NAMESPACE_INVALID", code(call("write", "{namespace: 'other', value: 'x'}")));
    // A path-like name is refused as a namespace rather than resolved to session.
    assertEquals("STORAGE_NAMESPACE_INVALID", code(call("read", "{namespace: '../session'}")));
    // A write with no value gets the same code as a value over the limit.
    assertEquals("SESSION_INVALID", code(call("write", "{namespace: 'session'}")));
    // 65,535 bytes of 3-byte characters and two ASCII bytes: one past the session's 64 KiB.
    String over = "会".repeat(21845) + "xx";
    assertEquals("SESSION_INVALID", code(call("write", new JSONObject().put("namespace", "session").put("value", over).toString())));
  }

  @Test
  public void damagedFileIsAReadFailureWithItsNamespacesMessage() throws Exception {
    call("write", "{namespace: 'gradingDrafts', value: 'score 9'}");
    // Flips a bit in byte 20 of the namespace's file in the no-backup folder.
    AppDriver.alter(new File(app.activity.getNoBackupFilesDir(), "gradingDrafts-v1.bin"), 20);
    JSONObject answer = call("read", "{namespace: 'gradingDrafts'}");
    assertEquals("SESSION_READ_FAILED", code(answer));
    // This is the gradingDrafts message, so read failures carry a text chosen per namespace.
    assertEquals("本机评分草稿无法读取，请保留记录并联系管理员核对", answer.getJSONObject("error").getString("message"));
  }
}
