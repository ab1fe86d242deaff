/*
 * Writes info messages to the Android log under one fixed tag.
 */
package com.bramelio.unionpay.plugin.log;

import android.util.Log;

public class LogUtils {
  private static final String TAG = "BramelioPlugin";

  public static void i(String msg) {
    Log.i(TAG, msg);
  }
}
