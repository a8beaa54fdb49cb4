/*
 * Capacitor plugin with two export paths that share one busy flag, so only one export runs at a
 * time. saveJson validates a JSON report, then on the main thread opens the system document
 * creator; when a location comes back, the bytes are written on a single background thread.
 * printHtml validates HTML, renders it in a hidden offline WebView and, once the page finishes,
 * opens the system print dialog through an adapter wrapping the WebView's own. Every exit path
 * (success, rejection, timeout, render crash or plugin destroy) must clear the per-export fields
 * and reset the flag, or later exports stay rejected as pending.
 */
package com.dorbedor.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@CapacitorPlugin(name = "ReportExport")
public class ReportExportPlugin extends Plugin {
  /**
   * Limits are in UTF-8 bytes: 8,388,608 for HTML and 16,777,216 for JSON.
   */
  static final int HTML_LIMIT = 8 * 1024 * 1024;
  static final int JSON_LIMIT = 16 * 1024 * 1024;
  /**
   * Claimed with compareAndSet in the entry points; released by clearJson, clearPrint or the write
   * task.
   */
  private final AtomicBoolean active = new AtomicBoolean(false);
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread, so document writes leave the main thread and never overlap; shut down in
   * handleOnDestroy.
   */
  private final ExecutorService fileWriter = Executors.newSingleThreadExecutor();
  /**
   * Print state is touched only on the main thread; loadingCall is the call still awaiting a page
   * load and is nulled once it is settled.
   */
  private WebView printView;
  private PluginCall loadingCall;
  private Runnable renderTimeout;

  /**
   * Pending JSON export, held from picker launch until jsonResult.
   */
  private PluginCall jsonCall;
  private String jsonName;
  private byte[] jsonBytes;

  /**
   * Returns {fileName, content} or rejects and returns null. The payload must hold exactly these
   * two string keys. The name must have no surrounding spaces, no leading dot, the given
   * extension, no control or path-reserved characters, and at most 240 UTF-8 bytes: "report.json"
   * passes, while " report.json" and "a/b.json" fail.
   */
  private String[] validate(PluginCall call, String extension, int maxBytes) {
    if (
      call.getData().length() != 2 ||
      !call.getData().has("fileName") ||
      !call.getData().has("content")
    ) {
      call.reject("导出参数不完整", "EXPORT_INPUT_INVALID");
      return null;
    }
    Object name = call.getData().opt("fileName");
    Object content = call.getData().opt("content");
    if (!(name instanceof String) || !(content instanceof String)) {
      call.reject("导出内容格式无效", "EXPORT_INPUT_INVALID");
      return null;
    }
    String fileName = (String) name;
    String value = (String) content;
    // A char count above the limit already implies the UTF-8 size is, so the cheap length test
    // runs before encoding.
    if (
      fileName.isEmpty() ||
      !fileName.equals(fileName.trim()) ||
      fileName.startsWith(".") ||
      !fileName.endsWith(extension) ||
      fileName.matches("(?s).*[\\p{Cntrl}/\\\\:*?\"<>|].*") ||
      fileName.getBytes(StandardCharsets.UTF_8).length > 240 ||
      value.isEmpty() ||
      value.length() > maxBytes ||
      value.getBytes(StandardCharsets.UTF_8).length > maxBytes
    ) {
      call.reject("报告文件名或内容超出导出范围", "EXPORT_INPUT_INVALID");
      return null;
    }
    return new String[] { fileName, value };
  }

  @PluginMethod
  public void saveJson(PluginCall call) {
    String[] data = validate(call, ".json", JSON_LIMIT);
    if (data == null) return;
    try {
      // nextClean returns 0 only at end of input, so anything after the first object, such as a
      // second object, is rejected.
      JSONTokener tokener = new JSONTokener(data[1]);
      if (
        !(tokener.nextValue() instanceof JSONObject) ||
        tokener.nextClean() != 0
      ) {
        throw new JSONException("Expected one JSON object");
      }
    } catch (JSONException invalid) {
      call.reject("报告 JSON 内容无效", "EXPORT_INPUT_INVALID");
      return;
    }
    // From here every path must release the flag.
    if (!active.compareAndSet(false, true)) {
      call.reject("请先完成或取消当前报告导出", "EXPORT_PENDING");
      return;
    }
    // Drops the report text from the call's data before the call is kept for the picker result.
    call.getData().remove("content");
    byte[] bytes = data[1].getBytes(StandardCharsets.UTF_8);
    // The picker has to be launched from the main thread.
    main.post(() -> prepareJson(call, data[0], bytes));
  }

  /**
   * With no usable activity no picker can open, so the bytes and the flag are released here.
   */
  private void prepareJson(PluginCall call, String fileName, byte[] bytes) {
    if (
      getActivity() == null ||
      getActivity().isFinishing() ||
      getActivity().isDestroyed()
    ) {
      Arrays.fill(bytes, (byte) 0);
      active.set(false);
      call.reject("页面已关闭，请重新进入报告后导出", "EXPORT_INTERRUPTED");
      return;
    }
    jsonName = fileName;
    jsonBytes = bytes;
    jsonCall = call;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("application/json")
      .putExtra(Intent.EXTRA_TITLE, jsonName);
    try {
      // The callback name must match the jsonResult method.
      startActivityForResult(call, intent, "jsonResult");
    } catch (RuntimeException unavailable) {
      clearJson();
      call.reject("无法打开系统文件保存器", "EXPORT_PICKER_FAILED");
    }
  }

  /**
   * Cancel resolves and a bad destination rejects; on success the pending bytes move into locals
   * and the writer task settles the call. The finally block clears any pending state still set,
   * which releases the flag for canceled and rejected results. A successful hand-off has already
   * nulled the fields, leaving the flag to the writer.
   */
  @ActivityCallback
  private void jsonResult(PluginCall call, ActivityResult result) {
    try {
      // A null call means the saved call was not recovered, so the pending export is discarded.
      if (call == null) {
        if (jsonCall != null || jsonBytes != null) clearJson();
        return;
      }
      // Rejects a result that belongs to a different or already-cleared export.
      if (
        jsonBytes == null || jsonName == null || call != jsonCall
      ) {
        call.reject("导出过程已中断，请重新导出报告", "EXPORT_INTERRUPTED");
        return;
      }
      if (result.getResultCode() == Activity.RESULT_CANCELED) {
        call.resolve(
          new JSObject().put("status", "canceled").put("fileName", jsonName)
        );
        return;
      }
      // Only content URIs from the document provider are written to.
      Uri uri = result.getData() == null ? null : result.getData().getData();
      if (
        result.getResultCode() != Activity.RESULT_OK ||
        uri == null ||
        !"content".equals(uri.getScheme())
      ) {
        call.reject("系统未返回可写入的文件位置", "EXPORT_DESTINATION_INVALID");
        return;
      }
      // Fields are cleared before queueing so the finally block cannot zero bytes the writer still
      // needs.
      byte[] bytes = jsonBytes;
      String fileName = jsonName;
      jsonBytes = null;
      jsonName = null;
      jsonCall = null;
      try {
        // Mode "wt" truncates the chosen document, so no tail of a longer earlier file remains.
        fileWriter.execute(() -> {
          boolean written = false;
          try (
            OutputStream stream = getContext()
              .getContentResolver()
              .openOutputStream(uri, "wt")
          ) {
            if (stream == null) throw new IOException("No document output stream");
            stream.write(bytes);
            stream.flush();
            written = true;
          } catch (IOException | RuntimeException failed) {
            // A close that fails after the write also lands here.
            written = false;
          } finally {
            // Runs on both outcomes, so the flag is released before the call is settled.
            Arrays.fill(bytes, (byte) 0);
            active.set(false);
          }
          if (!written) {
            call.reject("报告保存失败，目标位置可能有不完整文件，请重新导出", "EXPORT_WRITE_FAILED");
            return;
          }
          call.resolve(
            new JSObject().put("status", "saved").put("fileName", fileName)
          );
        });
      } catch (RuntimeException rejected) {
        // execute throws after shutdown; the writer will never run, so its cleanup is done here.
        Arrays.fill(bytes, (byte) 0);
        active.set(false);
        throw rejected;
      }
    } catch (RuntimeException failed) {
      if (call != null) {
        call.reject("报告保存失败，目标位置可能有不完整文件，请重新导出", "EXPORT_WRITE_FAILED");
      }
    } finally {
      if (jsonCall != null || jsonBytes != null) clearJson();
    }
  }

  private void clearJson() {
    if (jsonBytes != null) Arrays.fill(jsonBytes, (byte) 0);
    jsonBytes = null;
    jsonName = null;
    jsonCall = null;
    active.set(false);
  }

  /**
   * The name must end in .pdf because it becomes the print job name and suggested file name.
   */
  @PluginMethod
  public void printHtml(PluginCall call) {
    String[] data = validate(call, ".pdf", HTML_LIMIT);
    if (data == null) return;
    if (!active.compareAndSet(false, true)) {
      call.reject("请先完成或取消当前报告导出", "EXPORT_PENDING");
      return;
    }
    call.getData().remove("content");
    main.post(() -> preparePrint(call, data[0], data[1]));
  }

  private void preparePrint(PluginCall call, String fileName, String html) {
    if (
      getActivity() == null ||
      getActivity().isFinishing() ||
      getActivity().isDestroyed()
    ) {
      active.set(false);
      call.reject("页面已关闭，请重新进入报告后导出", "EXPORT_INTERRUPTED");
      return;
    }
    try {
      // Set before the WebView is built so failPrint recognizes this call if construction throws.
      loadingCall = call;
      printView = new WebView(getActivity());
      WebSettings settings = printView.getSettings();
      // Script, storage, file and content access, network, images and cache are all off, so only
      // the supplied markup renders.
      settings.setJavaScriptEnabled(false);
      settings.setDomStorageEnabled(false);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setAllowFileAccessFromFileURLs(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
      settings.setBlockNetworkLoads(true);
      settings.setBlockNetworkImage(true);
      settings.setLoadsImagesAutomatically(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      printView.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean onRenderProcessGone(
            WebView view,
            RenderProcessGoneDetail detail
          ) {
            // Returning true keeps the app alive after a renderer crash. A crash during loading
            // rejects the call; a crash after the dialog opened only tears the view down.
            if (view != printView) return true;
            if (loadingCall == call) failPrint(
              call,
              "报告打印页面已中断，请重新导出",
              "EXPORT_RENDER_FAILED"
            );
            else clearPrint();
            return true;
          }
          @Override
          public boolean shouldOverrideUrlLoading(
            WebView view,
            WebResourceRequest request
          ) {
            // Every navigation is cancelled.
            return true;
          }
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
          }
          @Override
          public WebResourceResponse shouldInterceptRequest(
            WebView view,
            WebResourceRequest request
          ) {
            // Every subresource request gets an empty body, so nothing beyond the inline HTML
            // loads.
            return new WebResourceResponse(
              "text/plain",
              "UTF-8",
              new ByteArrayInputStream(new byte[0])
            );
          }
          @Override
          public void onPageFinished(WebView view, String url) {
            // Requiring the pending call means a finish after a timeout, or a second finish, is
            // ignored.
            if (view == printView && loadingCall == call) openPrint(call, fileName, view);
          }
          @Override
          public void onReceivedError(
            WebView view,
            WebResourceRequest request,
            WebResourceError error
          ) {
            // Subresource errors are ignored; only a main-frame failure aborts the export.
            if (
              view == printView &&
              loadingCall == call &&
              request.isForMainFrame()
            ) {
              failPrint(
                call,
                "报告打印页面无法加载",
                "EXPORT_RENDER_FAILED"
              );
            }
          }
        }
      );
      // If the page has not finished within 15 seconds, the call is rejected and the view
      // destroyed.
      renderTimeout = () ->
        failPrint(
          call,
          "报告打印页面准备超时，请重试",
          "EXPORT_RENDER_TIMEOUT"
        );
      main.postDelayed(renderTimeout, 15000);
      // The reserved .invalid host gives the page an https origin that never resolves.
      printView.loadDataWithBaseURL(
        "https://report.invalid/",
        html,
        "text/html",
        "UTF-8",
        null
      );
    } catch (RuntimeException unavailable) {
      failPrint(
        call,
        "无法准备报告打印页面",
        "EXPORT_RENDER_FAILED"
      );
    }
  }

  private void openPrint(PluginCall call, String fileName, WebView view) {
    try {
      PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
      if (manager == null) throw new IllegalStateException("Print service unavailable");
      // The WebView's adapter does the rendering; the wrapper forwards every step and adds
      // teardown in onFinish.
      PrintDocumentAdapter delegate = view.createPrintDocumentAdapter(fileName);
      PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
        @Override
        public void onStart() {
          delegate.onStart();
        }
        @Override
        public void onLayout(
          PrintAttributes oldAttributes,
          PrintAttributes newAttributes,
          CancellationSignal signal,
          PrintDocumentAdapter.LayoutResultCallback callback,
          Bundle extras
        ) {
          delegate.onLayout(
            oldAttributes,
            newAttributes,
            signal,
            callback,
            extras
          );
        }
        @Override
        public void onWrite(
          PageRange[] pages,
          ParcelFileDescriptor destination,
          CancellationSignal signal,
          PrintDocumentAdapter.WriteResultCallback callback
        ) {
          delegate.onWrite(pages, destination, signal, callback);
        }
        @Override
        public void onFinish() {
          try {
            delegate.onFinish();
          } finally {
            // The busy flag stays set while the dialog is open and is released here; the check
            // skips teardown if a newer view has replaced this one.
            if (view == printView) clearPrint();
          }
        }
      };
      // Margins are in mils, so 394 is about 10 mm per side.
      PrintJob job = manager.print(
        fileName,
        adapter,
        new PrintAttributes.Builder()
          .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
          .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
          .setMinMargins(
            new PrintAttributes.Margins(394, 394, 394, 394)
          )
          .build()
      );
      if (job == null) throw new IllegalStateException("Print job not created");
      // Clears the timeout and loadingCall but keeps the view and the flag for the print framework
      // until onFinish.
      if (renderTimeout != null) main.removeCallbacks(renderTimeout);
      renderTimeout = null;
      loadingCall = null;
      call.resolve(
        new JSObject()
          .put("status", "print-dialog-opened")
          .put("fileName", fileName)
      );
    } catch (RuntimeException unavailable) {
      failPrint(call, "无法打开系统打印窗口，请重试", "EXPORT_PRINT_FAILED");
    }
  }

  /**
   * Acts only for the still-pending call, so a timeout, load error and crash on one call reject it
   * once.
   */
  private void failPrint(PluginCall call, String message, String code) {
    if (loadingCall != call) return;
    call.reject(message, code);
    clearPrint();
  }

  /**
   * Idempotent teardown that also releases the busy flag; it must run on the main thread because
   * it destroys the WebView.
   */
  private void clearPrint() {
    if (renderTimeout != null) main.removeCallbacks(renderTimeout);
    renderTimeout = null;
    loadingCall = null;
    WebView view = printView;
    printView = null;
    if (view != null) {
      view.stopLoading();
      view.destroy();
    }
    active.set(false);
  }

  /**
   * Rejects any waiting calls and drops JSON state at once, and posts clearPrint to the main
   * thread. After shutdown a queued write still finishes, but later execute calls throw.
   */
  @Override
  protected void handleOnDestroy() {
    if (jsonCall != null) {
      jsonCall.reject("导出过程已中断，请重新导出报告", "EXPORT_INTERRUPTED");
    }
    if (loadingCall != null) {
      loadingCall.reject("导出过程已中断，请重新导出报告", "EXPORT_INTERRUPTED");
    }
    clearJson();
    main.post(this::clearPrint);
    fileWriter.shutdown();
    super.handleOnDestroy();
  }
}
