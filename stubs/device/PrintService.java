/*
 * Stand-in for the system print service, which Robolectric lacks: registered as the "print"
 * binder, it accepts a job, opens the print dialog as an IntentSender and keeps the adapter it was
 * handed; press() then plays the user pressing print, driving that adapter through start, layout,
 * write into a file and finish.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

public final class PrintService {
  public String jobName;
  public PrintAttributes attributes;
  private IPrintDocumentAdapter adapter;

  /** Turns printing on and registers a new service; Robolectric's reset turns the feature off. */
  public static PrintService install() {
    Context context = RuntimeEnvironment.getApplication();
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
    PrintService service = new PrintService();
    ShadowServiceManager.addBinderService("print", IPrintManager.class, (IPrintManager) Proxy.newProxyInstance(
      IPrintManager.class.getClassLoader(), new Class<?>[] { IPrintManager.class },
      (proxy, method, args) -> "print".equals(method.getName())
        ? service.print(context, (String) args[0], (IPrintDocumentAdapter) args[1], (PrintAttributes) args[2])
        : null));
    return service;
  }

  private Bundle print(Context context, String name, IPrintDocumentAdapter adapter, PrintAttributes attributes) {
    jobName = name;
    this.attributes = attributes;
    this.adapter = adapter;
    PrintJobInfo job = new PrintJobInfo();
    job.setId(new PrintJobId());
    job.setLabel(name);
    job.setState(PrintJobInfo.STATE_CREATED);
    job.setAttributes(attributes);
    Intent dialog = new Intent("android.print.PRINT_DIALOG").putExtra(Intent.EXTRA_TITLE, name);
    Bundle result = new Bundle();
    result.putParcelable(PrintManager.EXTRA_PRINT_JOB, job);
    result.putParcelable(PrintManager.EXTRA_PRINT_DIALOG_INTENT,
      PendingIntent.getActivity(context, 0, dialog, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    return result;
  }

  /** Prints the open job into folder under its name, closes the dialog and returns the file. */
  public File press(File folder) throws Exception {
    List<String> calls = new ArrayList<>();
    File file = new File(folder, jobName);
    adapter.start();
    ShadowLooper.idleMainLooper();
    adapter.layout(null, attributes, callback(ILayoutResultCallback.class, calls), new Bundle(), 1);
    ShadowLooper.idleMainLooper();
    try (ParcelFileDescriptor output = ParcelFileDescriptor.open(file,
        ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
      adapter.write(new PageRange[] { PageRange.ALL_PAGES }, output, callback(IWriteResultCallback.class, calls), 2);
      ShadowLooper.idleMainLooper();
    }
    adapter.finish();
    ShadowLooper.idleMainLooper();
    adapter = null;
    if (!calls.contains("onLayoutFinished") || !calls.contains("onWriteFinished")) throw new IOException("Print failed: " + calls);
    return file;
  }

  /** A result callback that notes which of its methods the adapter called. */
  private static <T> T callback(Class<T> type, List<String> calls) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      calls.add(method.getName());
      return null;
    }));
  }
}
