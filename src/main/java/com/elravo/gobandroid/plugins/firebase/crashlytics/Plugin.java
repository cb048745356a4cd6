/*
 * Passes crash-reporting data from the interop caller to the FirebaseCrashlytics singleton: a user
 * id, custom key/value pairs, log messages and recorded exceptions, plus a forced test crash.
 * Every method that takes an ITaskCompletor logs its arguments under TAG, does its work
 * synchronously, then completes that completor with VoidTaskResult.Value. The caller therefore
 * gets no data back from those methods, only a signal that the call finished; only the SDK check
 * returns a value.
 */
package com.elravo.gobandroid.plugins.firebase.crashlytics;

import android.util.Log;

import com.elravo.gobandroid.plugins.common.ITaskCompletor;
import com.elravo.gobandroid.plugins.common.VoidTaskResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class Plugin {
  private static final String TAG = "CrashlyticsPlugin";

  public boolean IsCrashlyticsSDKInitializedStatic() {
    Log.d(TAG, "Plugin::IsCrashlyticsSDKInitializedStatic");

    return FirebaseCrashlytics.getInstance() != null;
  }

  public void SetUserIdentifier(String id, ITaskCompletor completor) {
    Log.d(TAG, String.format("Plugin::SetUserIdentifier: id:%s", id));

    // A null id is skipped, but the completor still completes, so the caller cannot tell a skipped
    // call from a stored one.
    if (id != null) {
        FirebaseCrashlytics.getInstance().setUserId(id);
    }
    completor.completeWithResult(VoidTaskResult.Value);
  }

  public void SetUserEmail(String email, ITaskCompletor completor) {
    Log.d(TAG, String.format("Plugin::SetUserEmail: email:%s", email));

    completor.completeWithResult(VoidTaskResult.Value);
  }

  public void SetUserName(String username, ITaskCompletor completor) {
    Log.d(TAG, String.format("Plugin::SetUserName: username:%s", username));

    completor.completeWithResult(VoidTaskResult.Value);
  }

  public void SetKeyValue(String key, String value, ITaskCompletor completor) {
    Log.d(TAG, String.format("Plugin::SetKeyValue: key:%s, value:%s", key, value));

    // Both key and value must be non-null. If either is null nothing is stored, yet the call still
    // completes normally.
    if (key != null && value != null) {
      FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
    completor.completeWithResult(VoidTaskResult.Value);
  }

  public void LogException(Exception exception, ITaskCompletor completor) {
    Log.d(TAG, String.format("Plugin::LogException: exception:%s", exception));

    FirebaseCrashlytics.getInstance().recordException(exception);
    completor.completeWithResult(VoidTaskResult.Value);
  }

  public void Crash(ITaskCompletor completor) {
    Log.d(TAG, "Plugin::Crash");

    // The exception is thrown on a new thread, where it goes uncaught. This method does not wait
    // for that thread and completes the completor right away.
    new Thread(new Runnable() {
      @Override
      public void run() {
        throw new RuntimeException("Forced runtime exception");
      }
    }).start();

    completor.completeWithResult(VoidTaskResult.Value);
  }

  public void Log(String message, ITaskCompletor completor) {
    Log.d(TAG, String.format("Plugin::Log: message:%s", message));

    if (message != null) {
      FirebaseCrashlytics.getInstance().log(message);
    }
    completor.completeWithResult(VoidTaskResult.Value);
  }
}
