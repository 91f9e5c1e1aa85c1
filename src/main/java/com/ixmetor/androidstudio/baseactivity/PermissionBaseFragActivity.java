/*
 * Gates startup on runtime permissions, then initializes app data before handing control to
 * subclasses. Callers use needsPermissionRequest to decide whether to call
 * requestMissingPermissions, and openAppSettings sends the user to system settings. The answers
 * return through onRequestPermissionsResult and onActivityResult, which check again and call
 * initializeApp once storage is available. initializeApp does some setup synchronously and the
 * rest in an AsyncTask, then notifies the StartupCallback and onInitialized. The
 * missingPermissions list is shared state, rebuilt by each needsPermissionRequest call and read by
 * the later steps.
 */
package com.ixmetor.androidstudio.baseactivity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.MainOptionsActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.callbacks.StartupCallback;
import com.ixmetor.androidstudio.data.AppDataInitializer;
import com.ixmetor.androidstudio.enums.FileLocation;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.nativesupport.NativeEditor;
import com.ixmetor.androidstudio.processing.ProcessingQueue;
import com.ixmetor.androidstudio.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class PermissionBaseFragActivity
  extends FragmentActivity
{
  /**
   * All five are requested in one call; WRITE_EXTERNAL_STORAGE is the only one the code below
   * checks by name.
   */
  private static final String[] requiredPermissions = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET" };
  /**
   * Null until the first needsPermissionRequest call, which must come before onPermissionsGranted
   * or requestStoragePermission reads it.
   */
  private ArrayList<String> missingPermissions;
  /**
   * A snapshot taken just before the dialog, so a later check can tell which permissions lost
   * their rationale during this dialog.
   */
  private ArrayList<String> permanentlyDeniedPermissions;
  /**
   * Kept because onInitialized runs after the background task, not inside onCreate.
   */
  private Bundle savedBundle;
  private boolean hasError = false;
  private boolean clearTempPending = false;
  private StartupCallback callback = null;
  private boolean isMainOptions = false;
  
  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    savedBundle = bundle;
  }
  
  protected boolean needsPermissionRequest()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }
    missingPermissions = new ArrayList<>();
    ArrayList<String> noRationalePermissions = new ArrayList<>();
    for (String permission : requiredPermissions)
    {
      if (checkSelfPermission(permission) != 0)
      {
        missingPermissions.add(permission);
        if (!shouldShowRequestPermissionRationale(permission)) {
          noRationalePermissions.add(permission);
        }
      }
    }
    if (missingPermissions.size() == 0) {
      return false;
    }
    ArrayList<String> remainingPermissions = new ArrayList<>();
    ArrayList<String> rationalePermissions = new ArrayList<>();
    for (String permission : missingPermissions)
    {
      if (shouldShowRequestPermissionRationale(permission)) {
        rationalePermissions.add(permission);
      } else if (!noRationalePermissions.contains(permission)) {
        remainingPermissions.add(permission);
      }
    }
    // When this list is non-empty, the answer is simply whether storage is missing, whatever the
    // rationale list holds.
    if (remainingPermissions.size() > 0) {
      return remainingPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE") || requestStoragePermission();
    }
    if (rationalePermissions.size() > 0) {
      return true;
    }
    return requestStoragePermission();
  }
  
  /**
   * Records which permissions are missing and currently show no rationale before every required
   * permission is requested again, granted ones included.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public void requestMissingPermissions()
  {
    // Remember which permissions were already denied without rationale before asking
    permanentlyDeniedPermissions = new ArrayList<>();
    for (String permission : requiredPermissions)
    {
      if ((checkSelfPermission(permission) != 0) && (!shouldShowRequestPermissionRationale(permission))) {
        permanentlyDeniedPermissions.add(permission);
      }
    }
    requestPermissions(requiredPermissions, 6741);
  }
  
  public void openAppSettings()
  {
    // Result comes back in onActivityResult with request code 6739
    startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", getPackageName(), null)), 6739);
  }
  
  protected void setCallback(StartupCallback startupCallback)
  {
    callback = startupCallback;
  }
  
  /**
   * The request code is not checked, and needsPermissionRequest refreshes missingPermissions
   * first. A permission counts as newly denied when it now has no rationale and was not in the
   * snapshot from requestMissingPermissions, which must therefore have run. If storage is newly
   * denied or still has a rationale, nothing happens here.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if (needsPermissionRequest())
    {
      ArrayList<String> newlyDenied = new ArrayList<>();
      ArrayList<String> rationalePermissions = new ArrayList<>();
      for (String permission : missingPermissions)
      {
        if (shouldShowRequestPermissionRationale(permission)) {
          rationalePermissions.add(permission);
        } else if (!permanentlyDeniedPermissions.contains(permission)) {
          newlyDenied.add(permission);
        }
      }
      if ((!newlyDenied.contains("android.permission.WRITE_EXTERNAL_STORAGE")) && (!rationalePermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE"))) {
        onPermissionsGranted();
      }
    }
    else
    {
      initializeApp();
    }
  }
  
  /**
   * Storage can still be missing here if it already had no rationale before the dialog. In that
   * case the callback hears of the denial and startup does not run.
   */
  private void onPermissionsGranted()
  {
    if (missingPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE"))
    {
      if (callback != null) {
        callback.onStoragePermissionDenied();
      }
    }
    else
    {
      initializeApp();
    }
  }
  
  /**
   * Only reports whether storage is missing; it does not request anything.
   */
  private boolean requestStoragePermission()
  {
    return missingPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE");
  }
  
  @Override
  @TargetApi(Build.VERSION_CODES.M)
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 6739 is the code openAppSettings uses. On return, startup proceeds only if nothing still
    // needs asking.
    if (requestCode == 6739)
    {
      if (!needsPermissionRequest()) {
        initializeApp();
      }
    }
    else
    {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  /**
   * A failure in the synchronous setup is only recorded. The background work still runs, and
   * hasError is acted on afterwards. With false, preference defaults are applied only if they have
   * not been applied before.
   */
  protected void initializeApp()
  {
    try
    {
      BasicDetails.initialize(this);
      PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
      hasError = false;
    }
    catch (Exception exception)
    {
      hasError = true;
    }
    // Evaluated on the main thread so that onPreExecute can read it.
    isMainOptions = (this instanceof MainOptionsActivity);
    // The pool executor lets this task run alongside other AsyncTasks instead of queuing behind
    // them.
    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        MainApp.initialize();
        AppDataInitializer.initialize();
        if (clearTempPending)
        {
          File tempDir = new File(FileLocation.TEMP.getPath());
          FileUtils.deleteRecursive(tempDir);
          // Recreated empty so that later code can rely on the directory existing.
          tempDir.mkdirs();
          clearTempPending = false;
        }
        return null;
      }
      
      @Override
      protected void onPostExecute(Void result)
      {
        // On a setup failure the activity finishes, and neither the callback nor onInitialized is
        // called.
        if (hasError)
        {
          exitApp();
          return;
        }
        if (callback != null) {
          callback.onStartupComplete();
        }
        onInitialized(savedBundle);
      }
      
      @Override
      protected void onPreExecute()
      {
        // Temp files are only cleared from the main screen when nothing is being processed
        if ((ProcessingQueue.getItems().size() <= 0) && (!NativeEditor.isProcessing) && (isMainOptions)) {
          clearTempPending = true;
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
  
  public void exitApp()
  {
    finish();
  }
  
  /**
   * Hook for subclasses, run on the main thread with the bundle from onCreate after a successful
   * startup.
   */
  protected void onInitialized(Bundle bundle) {}
}
