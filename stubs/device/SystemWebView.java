/*
 * Stand-in for the system WebView, which Robolectric lacks: the package info that Capacitor's
 * bridge checks, and, as a shadow, a renderer that finishes each page loaded from data on the
 * main looper and gives a print adapter that lays out one page and writes the page's text.
 */
package device;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SystemWebView extends ShadowWebView {
  @RealObject private WebView view;

  public static void installPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "130.0.6723.102";
    ShadowWebView.setCurrentWebViewPackage(info);
  }

  @Implementation
  @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    // Reports each data load finished on a later main-looper turn without rendering anything,
    // unlike a real WebView.
    new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(view, baseUrl));
  }

  @Implementation
  protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
    // The adapter writes the page's text with tags stripped and reports one page, where the system
    // WebView's adapter writes a PDF of the rendered page.
    String text = getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    return new PrintDocumentAdapter() {
      @Override
      public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
      }

      @Override
      public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
        try {
          new FileOutputStream(destination.getFileDescriptor()).write(text.getBytes(StandardCharsets.UTF_8));
          callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
        } catch (IOException failed) {
          callback.onWriteFailed(failed.getMessage());
        }
      }
    };
  }
}
