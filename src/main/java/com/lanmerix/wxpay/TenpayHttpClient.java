/*
 * Sends a POST body on a new thread and reports through PostSuccess whether a 200 reply was read.
 * The reply text stays in resContent for getResContent, so read it from or after onSuccess. Both
 * callbacks run on the worker thread, not the caller's.
 */
package com.lanmerix.wxpay;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class TenpayHttpClient {
  private String resContent;

  // posts postData on a thread of its own; the system property tenpay.url, when set, replaces url
  public void callHttpPost(final String url, final String postData, final PostSuccess postSuccess) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        boolean ok = false;
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("tenpay.url", url)).openConnection();
          conn.setDoOutput(true);
          conn.getOutputStream().write(postData.getBytes("UTF-8"));
          // Any status other than 200 leaves ok false and ends in onFailed.
          if (conn.getResponseCode() == 200) {
            // The \A delimiter makes Scanner return the whole body as one token; an empty body
            // throws, which also counts as failure.
            resContent = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            ok = true;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (ok) {
          postSuccess.onSuccess();
        } else {
          postSuccess.onFailed();
        }
      }
    }).start();
  }

  public void getResContent(PostSuccess.Response response) {
    response.responseSuccess(resContent);
  }
}
