package com.dorbedor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import device.AndroidKeyStoreProvider;
import device.PrintService;
import device.SystemWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web page: starts MainActivity with the device stand-ins installed and posts
 * Capacitor messages to its bridge, as the page's JavaScript does.
 */
final class AppDriver {
  final PrintService printService;
  final MainActivity activity;
  private final ShadowWebView webView;
  private final MessageHandler bridge;
  private String last;
  private int callbacks;

  AppDriver() {
    AndroidKeyStoreProvider.install();
    SystemWebView.installPackage();
    printService = PrintService.install();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = Shadow.extract(activity.getBridge().getWebView());
    bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
  }

  void post(String message) {
    last = webView.getLastEvaluatedJavascript();
    bridge.postMessage(message);
  }

  /**
   * Waits for the plug-in thread and runs the main looper, 100 ms of its time a turn, until an
   * answer comes, and returns it: window.Capacitor.fromNative({...}). Null when none comes within
   * 10 s.
   */
  String answer() throws InterruptedException {
    if (!await(false)) return null;
    last = webView.getLastEvaluatedJavascript();
    return last;
  }

  /** The message that the page posts for a plug-in call; options may be lenient JSON. */
  String message(String pluginId, String methodName, String options) throws JSONException {
    return new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbacks))
      .put("pluginId", pluginId).put("methodName", methodName).put("options", new JSONObject(options)).toString();
  }

  /** Posts a call and returns its answer's object, such as {success, data} or {error: {code}}. */
  JSONObject call(String pluginId, String methodName, String options) throws Exception {
    post(message(pluginId, methodName, options));
    return result(answer());
  }

  static JSONObject result(String answer) throws JSONException {
    return new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')));
  }

  /** The error code of a rejected call's answer object. */
  static String code(JSONObject answer) throws JSONException {
    return answer.getJSONObject("error").getString("code");
  }

  /** Flips one bit of a stored file at position, as damage on disk would. */
  static void alter(File file, long position) throws IOException {
    try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
      data.seek(position);
      int value = data.read();
      data.seek(position);
      data.write(value ^ 1);
    }
  }

  /**
   * Answers the document picker that a plug-in started as the picker app would: with result, and
   * for RESULT_OK a content Uri whose bytes land in folder under the suggested title. Returns the
   * picker's Intent, or null when the call was answered with no picker.
   */
  Intent pick(int result, File folder) throws Exception {
    ShadowActivity.IntentForResult request = await(true) ? null : shadowOf(activity).getNextStartedActivityForResult();
    if (request == null) return null;
    Intent reply = null;
    if (folder != null) {
      String title = request.intent.getStringExtra(Intent.EXTRA_TITLE);
      Uri uri = Uri.parse("content://picker/" + Uri.encode(title));
      shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(new File(folder, title)));
      reply = new Intent().setData(uri);
    }
    shadowOf(activity).receiveResult(request.intent, result, reply);
    return request.intent;
  }

  /** True once a new answer comes; false when time is up, or with orPicker when a picker opens. */
  private boolean await(boolean orPicker) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      if (webView.getLastEvaluatedJavascript() != last) return true;
      if (orPicker && shadowOf(activity).peekNextStartedActivityForResult() != null) return false;
    }
    return false;
  }
}
