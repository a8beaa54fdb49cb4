package com.dorbedor.mobile;

import android.app.Activity;
import android.content.Intent;

import device.SystemWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start: launches MainActivity under Robolectric and plays its web page, posting each
 * line of the file that -Dcalls names to the bridge and printing each answer. Documents that the
 * picker saves and prints go to the folder that -Dout names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemWebView.class)
public class Start {
  @Test
  public void run() throws Exception {
    File folder = new File(System.getProperty("out", "target/out")).getAbsoluteFile();
    folder.mkdirs();
    System.out.println("started; files go to " + folder);
    AppDriver app = new AppDriver();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      app.post(line);
      Intent picker = "saveJson".equals(new JSONObject(line).optString("methodName")) ? app.pick(Activity.RESULT_OK, folder) : null;
      if (picker != null) System.out.println("picker: saving to " + new File(folder, picker.getStringExtra(Intent.EXTRA_TITLE)));
      String answer = app.answer();
      System.out.println(answer == null ? "no answer" : answer);
      if (answer != null && answer.contains("print-dialog-opened")) {
        System.out.println("printed: " + app.printService.press(folder));
      }
    }
  }
}
