/*
 * Drives the ReportExport plug-in through the bridge as the page would. saveJson opens a
 * create-document picker and its answer waits on the picker's reply; printHtml opens the print
 * dialog and answers once it is open. While one export of either kind is open, other calls are
 * refused with EXPORT_PENDING. The tests also cover a cancelled picker, invalid input, a write
 * that fails with a retry close behind it, and a page that never finishes loading.
 */
package com.dorbedor.mobile;

import static com.dorbedor.mobile.AppDriver.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.print.PrintAttributes;

import com.getcapacitor.CapConfig;
import com.getcapacitor.Logger;

import device.SystemWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportExportTest {
  /**
   * A single JSON object, the only content shape saveJson accepts (arrays and two objects in a row
   * are refused below).
   */
  private static final String REPORT = "{\"class\": \"7A\", \"scores\": [88, 91]}";

  /**
   * Gives each test a fresh directory for picked and printed files.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private AppDriver app;

  @Before
  public void start() {
    app = new AppDriver();
  }

  /**
   * Posts without waiting, because a save's answer only comes after the picker is answered.
   */
  private void postSave(String fileName, String content) throws Exception {
    app.post(app.message("ReportExport", "saveJson", new JSONObject().put("fileName", fileName).put("content", content).toString()));
  }

  /**
   * Waits for the answer that follows a picker reply and unwraps its JSON from the fromNative
   * call.
   */
  private JSONObject answer() throws Exception {
    return AppDriver.result(app.answer());
  }

  private JSONObject saveJson(String options) throws Exception {
    return app.call("ReportExport", "saveJson", options);
  }

  private JSONObject printHtml(String options) throws Exception {
    return app.call("ReportExport", "printHtml", options);
  }

  @Test
  public void savesTheReportWhereThePickerSays() throws Exception {
    postSave("grades 7A.json", REPORT);
    // pick waits for the picker, maps the suggested title to a file in the temporary folder and
    // replies RESULT_OK with that Uri.
    Intent picker = app.pick(Activity.RESULT_OK, folder.getRoot());
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("application/json", picker.getType());
    assertEquals("grades 7A.json", picker.getStringExtra(Intent.EXTRA_TITLE));
    JSONObject data = answer().getJSONObject("data");
    assertEquals("saved", data.getString("status"));
    assertEquals("grades 7A.json", data.getString("fileName"));
    // Compared byte for byte, so the content must be written as given, not reformatted.
    assertArrayEquals(REPORT.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder.getRoot(), "grades 7A.json").toPath()));
  }

  @Test
  public void cancelledPickerSavesNothing() throws Exception {
    postSave("grades.json", REPORT);
    // A null folder sends no Uri, as a picker does when the user cancels.
    app.pick(Activity.RESULT_CANCELED, null);
    assertEquals("canceled", answer().getJSONObject("data").getString("status"));
  }

  // The page may retry as soon as a failed write's rejection is sent, so the writer is held there,
  // at the log line that sends it, until the retry has had its answer.
  @Test
  public void failedWriteIsRejectedWithTheFlagFree() throws Exception {
    // /dev/full fails every write, as a full disk does.
    Files.createSymbolicLink(new File(folder.getRoot(), "full.json").toPath(), Paths.get("/dev/full"));
    // Capacitor logs each answer that it sends only with logging on, as in a debug build.
    Logger.init(new CapConfig.Builder(app.activity).setLoggingEnabled(true).create());
    // rejecting opens when the failure's log line is printed; retried is opened by the test only
    // after the retry's picker shows, so until then the thread sending the rejection stays blocked
    // inside println.
    CountDownLatch rejecting = new CountDownLatch(1);
    CountDownLatch retried = new CountDownLatch(1);
    // ShadowLog.stream receives each log line; this stream ignores all but the line with the
    // failure code and holds the thread that logs it for up to 10 s.
    ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
      @Override
      public void println(String line) {
        if (!line.contains("EXPORT_WRITE_FAILED")) return;
        rejecting.countDown();
        try {
          retried.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException stopped) {
          Thread.currentThread().interrupt();
        }
      }
    };
    postSave("full.json", REPORT);
    app.pick(Activity.RESULT_OK, folder.getRoot());
    // The test goes on only once the rejection is being sent, with its sender still held.
    assertTrue(rejecting.await(10, TimeUnit.SECONDS));
    postSave("grades.json", REPORT);
    // A picker for the retry, while the first call's sender is held, shows the pending flag was
    // freed before the rejection went out; null here means the retry was answered with no picker.
    Intent retry = app.pick(Activity.RESULT_OK, folder.getRoot());
    // Releases the held thread so the rejection can finish sending.
    retried.countDown();
    assertNotNull(retry);
  }

  @Test
  public void rejectsInvalidExports() throws Exception {
    // Options are lenient JSON. Each save here is refused: an extra key, a name not ending in
    // .json, a name with a slash, an array, and two objects in a row.
    assertEquals("EXPORT_INPUT_INVALID", code(saveJson("{fileName: 'a.json', content: '{}', extra: 1}")));
    assertEquals("EXPORT_INPUT_INVALID", code(saveJson("{fileName: 'a.txt', content: '{}'}")));
    assertEquals("EXPORT_INPUT_INVALID", code(saveJson("{fileName: 'a/b.json', content: '{}'}")));
    assertEquals("EXPORT_INPUT_INVALID", code(saveJson("{fileName: 'a.json', content: '[1, 2]'}")));
    assertEquals("EXPORT_INPUT_INVALID", code(saveJson("{fileName: 'a.json', content: '{} {}'}")));
    // printHtml wants a .pdf name and content that is not empty.
    assertEquals("EXPORT_INPUT_INVALID", code(printHtml("{fileName: 'a.html', content: '<p>x</p>'}")));
    assertEquals("EXPORT_INPUT_INVALID", code(printHtml("{fileName: 'a.pdf', content: ''}")));
  }

  @Test
  public void oneSaveAtATime() throws Exception {
    postSave("first.json", REPORT);
    // While first.json waits on its picker, a second save is refused at once with no picker.
    assertEquals("EXPORT_PENDING", code(saveJson("{fileName: 'second.json', content: '{}'}")));
    app.pick(Activity.RESULT_OK, folder.getRoot());
    assertEquals("first.json", answer().getJSONObject("data").getString("fileName"));
    // Once the first save is answered, a new save is accepted again.
    postSave("third.json", "{}");
    app.pick(Activity.RESULT_OK, folder.getRoot());
    assertEquals("saved", answer().getJSONObject("data").getString("status"));
  }

  @Test
  @Config(shadows = SystemWebView.class)
  public void printsThroughTheDialogOneAtATime() throws Exception {
    // Needs SystemWebView as a shadow, which finishes the load and supplies a print adapter.
    JSONObject data = printHtml("{fileName: 'grades.pdf', content: '<h1>Grades</h1><p>7A: 88</p>'}").getJSONObject("data");
    assertEquals("print-dialog-opened", data.getString("status"));
    assertEquals("grades.pdf", app.printService.jobName);
    // 394 thousandths of an inch is about 10 mm on each side of the A4 page.
    assertEquals(PrintAttributes.MediaSize.ISO_A4, app.printService.attributes.getMediaSize());
    assertEquals(new PrintAttributes.Margins(394, 394, 394, 394), app.printService.attributes.getMinMargins());
    // Until the dialog's job is finished, another print and a save are both refused.
    assertEquals("EXPORT_PENDING", code(printHtml("{fileName: 'other.pdf', content: '<p>x</p>'}")));
    assertEquals("EXPORT_PENDING", code(saveJson("{fileName: 'other.json', content: '{}'}")));
    assertEquals("Grades 7A: 88", new String(Files.readAllBytes(app.printService.press(folder.getRoot()).toPath()), StandardCharsets.UTF_8));
    // After press has finished the adapter, a new print is accepted.
    assertEquals("print-dialog-opened", printHtml("{fileName: 'other.pdf', content: '<p>x</p>'}").getJSONObject("data").getString("status"));
  }

  // Robolectric's own WebView never finishes a page.
  @Test
  public void pageThatNeverFinishesTimesOut() throws Exception {
    // Under Robolectric this clock moves as the driver idles the main looper 100 ms a turn, so the
    // 15 s here are looper time.
    long started = SystemClock.uptimeMillis();
    assertEquals("EXPORT_RENDER_TIMEOUT", code(printHtml("{fileName: 'slow.pdf', content: '<p>x</p>'}")));
    // At least 15 s of looper time must pass before the timeout rejection comes.
    assertTrue(SystemClock.uptimeMillis() - started >= 15_000);
    // No job reached the print service, so the dialog never opened.
    assertNull(app.printService.jobName);
  }
}
