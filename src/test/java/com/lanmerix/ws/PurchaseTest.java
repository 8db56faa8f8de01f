/*
 * Drives WSActivity under Robolectric against a local WxPayServer. The tenpay.url property points
 * TenpayHttpClient at that server, and a fake WeChat package is installed so the pay step has an
 * app to start. Because payment runs on a background thread, each test polls for its outcome. The
 * tests check the order fields the server received, the signed pay Intent sent to WeChat, the
 * fallback for an unknown item, and the failure path when the server is down.
 */
package com.lanmerix.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import wxpay.WxPayServer;

// The start: WSActivity buys items through the WeChat Pay stand-in and a fake WeChat app.
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
  private static final String KEY = "YOUR_WXPAY_API_KEY";
  private Application app;
  private WxPayServer server;
  private WSActivity activity;

  @Before
  public void SetUp() throws Exception {
    // Port 0 lets the system pick a free port, which Port() reads back.
    server = new WxPayServer(0, KEY);
    // The property is read on every post, so it must be set before any purchase.
    System.setProperty("tenpay.url", "http://127.0.0.1:" + server.Port() + "/pay/unifiedorder");
    app = RuntimeEnvironment.getApplication();
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    wechat.applicationInfo = new ApplicationInfo();
    wechat.applicationInfo.metaData = new Bundle();
    wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
    shadowOf(app.getPackageManager()).installPackage(wechat);
    // setup() runs onCreate, so wxPay exists before the tests call ReqPurchase.
    activity = Robolectric.buildActivity(WSActivity.class).setup().get();
  }

  @After
  public void TearDown() {
    server.Stop();
    // Clearing it stops a stale server URL from leaking into other tests.
    System.clearProperty("tenpay.url");
  }

  /**
   * Polls every 50 ms for up to 10 s; on timeout it returns null, so the caller's assertion fails
   * instead of hanging.
   */
  private static <T> T Await(Callable<T> probe) throws Exception {
    long deadline = System.currentTimeMillis() + 10000;
    T value;
    while ((value = probe.call()) == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    return value;
  }

  private Intent AwaitWeChat() throws Exception {
    // getNextStartedActivity consumes the Intent, so each call waits for a newly started one.
    return Await(() -> shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void BuysItemsThroughWeChatPay() throws Exception {
    // Building the activity must already have sent the registration broadcast, and it must be the
    // first one.
    assertEquals("weixin://registerapp?appid=YOUR_WX_APP_ID",
        shadowOf(app).getBroadcastIntents().get(0).getStringExtra("_mmessage_content"));
    // Each row is item id, expected body and total_fee in fen; for example 12800 is 128.00 yuan.
    String[][] items = {{"3", "戰國時代 - 判金4250", "12800"}, {"48", "戰國時代 - 天下梟雄", "6800"}};
    for (int i = 0; i < items.length; i++) {
      activity.ReqPurchase(Integer.parseInt(items[i][0]), "ORDER" + i);
      Intent pay = AwaitWeChat();
      // Index i lines up because each loop pass posts exactly one order.
      Map<String, String> order = server.Orders.get(i);
      assertEquals(items[i][1], order.get("body"));
      assertEquals(items[i][2], order.get("total_fee"));
      assertEquals("ORDER" + i, order.get("out_trade_no"));
      assertEquals("APP", order.get("trade_type"));
      assertEquals("com.tencent.mm", pay.getComponent().getPackageName());
      SortedMap<String, String> fields = new TreeMap<>();
      for (String name : "appid partnerid prepayid noncestr timestamp packagevalue".split(" ")) {
        // Replacing "value" turns packagevalue into package, so the sorted keys are the field
        // names the sign covers.
        fields.put(name.replace("value", ""), pay.getStringExtra("_wxapi_payreq_" + name));
      }
      assertEquals(order.get("prepay_id"), fields.get("prepayid"));
      assertEquals("YOUR_WX_APP_ID", fields.get("appid"));
      assertEquals("YOUR_WX_MCH_ID", fields.get("partnerid"));
      assertEquals("Sign=WXPay", fields.get("package"));
      // Recomputes the client's second sign over the six pay fields with the same key.
      assertEquals(WxPayServer.Sign(fields, KEY), pay.getStringExtra("_wxapi_payreq_sign"));
    }
  }

  @Test
  public void UnknownItemGoesOutAtTheCheckPrice() throws Exception {
    // Item 0 lies outside 1..48, so the test expects a fallback body and a price of 1000000 fen.
    activity.ReqPurchase(0, "ORDER0");
    AwaitWeChat();
    assertEquals("错误的商品", server.Orders.get(0).get("body"));
    assertEquals("1000000", server.Orders.get(0).get("total_fee"));
  }

  @Test
  public void UnreachableServiceTellsPlayerAndGame() throws Exception {
    // With the server stopped, the connection fails and the purchase takes the onFailed path.
    server.Stop();
    activity.ReqPurchase(1, "ORDER9");
    // Returns the first ResPurchase log message, or null while none has been written.
    String result = Await(() -> ShadowLog.getLogsForTag("ResPurchase").isEmpty() ? null : ShadowLog.getLogsForTag("ResPurchase").get(0).msg);
    assertEquals("result:-1  orderNo:ORDER9", result);
    assertEquals("请检查网络是否畅通，再进行支付!", ShadowToast.getTextOfLatestToast());
    // No WeChat Intent may be started after a failed order.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
