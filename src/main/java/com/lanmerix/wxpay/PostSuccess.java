/*
 * Callbacks for an HTTP post's outcome, its response text, and a parsed field map.
 */
package com.lanmerix.wxpay;

import java.util.Map;

public interface PostSuccess {
  void onSuccess();

  void onFailed();

  interface Response {
    void responseSuccess(String sResponse);
  }

  interface XMLback {
    void xmlSuccess(Map map);
  }

  interface MapResult {
    void getResultSuccess(Map map);
  }
}
