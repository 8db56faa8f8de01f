/*
 * Hands a tag and message to Android's info-level log.
 */
package com.lanmerix.lib;

import android.util.Log;

public class ecLogUtil {
  public static void ecLogInfo(String tag, String msg) {
    Log.i(tag, msg);
  }
}
