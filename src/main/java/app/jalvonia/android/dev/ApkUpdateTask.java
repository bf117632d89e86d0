/*
 * Runs one of two steps of an APK install, chosen by mode. Mode 0 checks the downloaded file
 * against the pending lease's length and verifyApk, then posts a mode 1 task to the activity's UI
 * thread. Any other mode checks install permission and opens the system installer through a
 * FileProvider URI. Each path ends in a single invoke call: c with a message on failure or missing
 * permission, or d once the installer has started.
 */
package app.jalvonia.android.dev;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.tauri.plugin.Invoke;

import java.io.File;

import kotlin.Pair;

public final class ApkUpdateTask implements Runnable {
   public final int mode;
   public final ApkUpdate update;
   public final Invoke invoke;

   public ApkUpdateTask(ApkUpdate update, Invoke invoke, int mode) {
      this.mode = mode;
      this.update = update;
      this.invoke = invoke;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            Invoke invoke = this.invoke;
            ApkUpdate update = this.update;
            G1.i.e("this$0", update);
            File apk = update.apkFile;

            try {
               Pair lease = update.pendingLease;
               if (lease == null) {
                  throw new IllegalStateException("Required value was null.");
               }

               // A null lease, a length mismatch or a verifyApk exception all end in the same
               // invoke.c message, so the caller cannot tell them apart.
               String expected = (String) lease.getFirst();
               long length = ((Number) lease.getSecond()).longValue();
               if (apk.length() == length) {
                  update.verifyApk(apk, expected);
                  // The install step runs as a new mode 1 task on the UI thread and makes its own
                  // invoke call, so this branch makes none on success.
                  update.activity.runOnUiThread(new ApkUpdateTask(update, invoke, 1));
                  return;
               }

               throw new IllegalStateException("Check failed.");
            } catch (Exception ex) {
               invoke.reject("请重新下载并校验安装包");
               return;
            }
         }
         default: {
            ApkUpdate update = this.update;
            G1.i.e("this$0", update);
            Activity activity = update.activity;
            Invoke invoke = this.invoke;
            G1.i.e("$invoke", invoke);

            try {
               // Without install permission, the settings page for this package is opened and the
               // call ends with a message, so the user must retry after granting it.
               if (!activity.getPackageManager().canRequestPackageInstalls()) {
                  // 跳转到允许安装应用设置
                  activity.startActivity(
                     (new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse(
                        "package:" + activity.getPackageName()))
                     )
                  );
                  invoke.reject("请允许此应用安装未知来源应用，然后返回重试");
                  return;
               }

               Uri apkUri = FileProvider.getUriForFile(activity,
                  activity.getPackageName() + ".fileprovider", update.apkFile);
               // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the installer read the APK
               // through the content URI.
               activity.startActivity((new Intent("android.intent.action.VIEW"))
                  .setDataAndType(apkUri, "application/vnd.android.package-archive")
                  .addFlags(1)
               );
               invoke.resolve();
            } catch (Exception ex) {
               invoke.reject("无法打开系统安装界面");
            }
         }
      }
   }
}
