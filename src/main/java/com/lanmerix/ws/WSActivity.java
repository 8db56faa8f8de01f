/*
 * Keeps the latest created activity in a static field so the static getters can hand it out as a
 * Context, and builds a PrepareWxPay bound to it in onCreate. Purchases go out through ReqPurchase
 * and come back through ResPurchase. ReqPurchase needs onCreate to have run first, because wxPay
 * is set only there; before that the getters also return null.
 */
package com.lanmerix.ws;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanmerix.lib.ecLogUtil;
import com.lanmerix.wxpay.PrepareWxPay;

// The game's activity. The game engine is not rebuilt here: ResPurchase hands a result on by logging it.
public class WSActivity extends Activity {
  /**
   * Static and overwritten by every ReqPurchase, so it holds only the most recent order number.
   */
  public static String ORDERNO;
  private static WSActivity gameActivity;
  private PrepareWxPay wxPay;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    gameActivity = this;
    wxPay = new PrepareWxPay(this);
  }

  public static Context GetContext() {
    return gameActivity;
  }

  public static WSActivity GetGameActivity() {
    return gameActivity;
  }

  // the game buys item iItem (1..48) for its order iOrderNo
  public void ReqPurchase(int iItem, String iOrderNo) {
    ORDERNO = iOrderNo;
    wxPay.Pay(iItem, iOrderNo);
  }

  public void ResPurchase(int iResult, String iOrderNo) {
    ecLogUtil.ecLogInfo("ResPurchase", "result:" + iResult + "  orderNo:" + iOrderNo);
  }
}
