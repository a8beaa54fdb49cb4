/*
 * Checks NotificationStore with the in-memory keystore in place. A record that is written reads
 * back equal, and after clear it reads as null. An oversized record is refused before anything is
 * stored. A stored file with one flipped bit makes read throw instead of returning data.
 */
package com.dorbedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import device.AndroidKeyStoreProvider;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Runs before each test; install adds the provider only when none named AndroidKeyStore exists,
   * so repeated tests in one process don't add it twice.
   */
  @Before
  public void installKeystore() {
    AndroidKeyStoreProvider.install();
  }

  @Test
  public void writesReadsAndClears() throws Exception {
    assertNull(NotificationStore.read(context));
    // Non-ASCII text checks that the record comes back unchanged after encoding.
    JSONObject record = new JSONObject("{\"reminders\": [{\"id\": 7, \"at\": \"08:00\", \"text\": \"交作业\"}]}");
    NotificationStore.write(context, record);
    // Compared as strings, since JSONObject does not override equals.
    assertEquals(record.toString(), NotificationStore.read(context).toString());
    NotificationStore.clear(context);
    assertNull(NotificationStore.read(context));
  }

  @Test
  public void rejectsOversizedAndDamagedRecords() throws Exception {
    // A 60,000-character text must fail with IOException "Invalid record" rather than be written.
    IOException oversized = assertThrows(IOException.class,
      () -> NotificationStore.write(context, new JSONObject().put("text", "x".repeat(60_000))));
    assertEquals("Invalid record", oversized.getMessage());
    NotificationStore.write(context, new JSONObject().put("text", "reminder"));
    // Flipping the last byte of the stored file must make read throw, not return altered data or
    // null.
    File stored = new File(context.getNoBackupFilesDir(), "native-notifications-v1.bin");
    AppDriver.alter(stored, stored.length() - 1);
    assertThrows(Exception.class, () -> NotificationStore.read(context));
  }
}
