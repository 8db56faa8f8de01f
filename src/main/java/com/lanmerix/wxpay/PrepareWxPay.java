/*
 * Builds a WeChat Pay app payment for one catalogue item and hands it to the WeChat client. Pay
 * looks up the item's name and price and fills a sorted parameter map. getPrepayApp turns that map
 * into signed XML and posts it to the unified-order endpoint, then parses the reply through nested
 * PostSuccess callbacks. The parsed map reaches the MapResult created in Pay, which signs a second
 * parameter set and sends a PayReq through api. Failures are reported through WSActivity's game
 * activity as ResPurchase(-1, ...).
 */
package com.lanmerix.wxpay;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lanmerix.lib.ecLogUtil;
import com.lanmerix.ws.WSActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class PrepareWxPay {
  /**
   * Shared by every instance. getPrepayApp posts through it and then, in onSuccess, reads the
   * reply from the same object, so the reply it reads depends on the client's state after that
   * post.
   */
  private static TenpayHttpClient client = new TenpayHttpClient();
  /**
   * Assigned only inside the prepay callback in Pay, just before it is sent.
   */
  private PayReq req;
  public IWXAPI api;
  // product name and price in fen, indexed by item number - 1
  private static String[][] WS_Items = {
      {"戰國時代 - 判金150", "600"},
      {"戰國時代 - 判金1200", "4000"},
      {"戰國時代 - 判金4250", "12800"},
      {"戰國時代 - 判金11500", "32800"},
      {"戰國時代 - 判金24500", "64800"},
      {"戰國時代 - 成長禮包", "600"},
      {"戰國時代 - 作戰補給包", "1800"},
      {"戰國時代 - 大名的寶藏", "2400"},
      {"戰國時代 - 布料禮包", "600"},
      {"戰國時代 - 布料禮包（大）", "6800"},
      {"戰國時代 - 綢緞禮包", "1200"},
      {"戰國時代 - 綢緞禮包（大）", "12800"},
      {"戰國時代 - 金屬禮包", "600"},
      {"戰國時代 - 金屬禮包（大）", "6800"},
      {"戰國時代 - 鍛造禮包", "1200"},
      {"戰國時代 - 鍛造禮包（大）", "12800"},
      {"戰國時代 - 升級禮包", "600"},
      {"戰國時代 - 升級禮包（大）", "3000"},
      {"戰國時代 - 公主獻禮", "1200"},
      {"戰國時代 - 公主獻禮（大）", "12800"},
      {"戰國時代 - 後勤補給包", "1200"},
      {"戰國時代 - 後勤補給包（大）", "6800"},
      {"戰國時代 - 天下布武", "6800"},
      {"戰國時代 - 甲斐之虎", "6800"},
      {"戰國時代 - 一城之主", "6800"},
      {"戰國時代 - 解鎖高級獎勵", "9800"},
      {"戰國時代 - 27空", "0"},
      {"戰國時代 - 判金310", "1200"},
      {"戰國時代 - 判金630", "2400"},
      {"戰國時代 - 日本第一兵", "6800"},
      {"戰國時代 - 築前白梅", "6800"},
      {"戰國時代 - 加官進爵", "1200"},
      {"戰國時代 - 海軍統帥", "5000"},
      {"戰國時代 - 34空", "0"},
      {"戰國時代 - 遠洋寶藏", "1200"},
      {"戰國時代 - 軍隊糧餉", "1200"},
      {"戰國時代 - 護國公", "6800"},
      {"戰國時代 - 工匠的材料盒", "1200"},
      {"戰國時代 - 聖女的寶藏", "2400"},
      {"戰國時代 - 聖女套裝", "3000"},
      {"戰國時代 - 戰鬥天使貞德", "4000"},
      {"戰國時代 - 延平王", "6800"},
      {"戰國時代 - 探索支援禮包", "1200"},
      {"戰國時代 - 臥龍", "6800"},
      {"戰國時代 - 雄姿英發", "6800"},
      {"戰國時代 - 救世天童", "6800"},
      {"戰國時代 - 勇猛無雙", "6800"},
      {"戰國時代 - 天下梟雄", "6800"},
  };

  /**
   * Pay ends in api.sendReq, so this registration must happen before Pay is called.
   */
  public PrepareWxPay(Context context) {
    api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
    api.registerApp("YOUR_WX_APP_ID");
  }

  private static String getOutTradeNo() {
    SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.CHINESE);
    Date date = new Date();
    String key = format.format(date);

    Random r = new Random();
    key = key + r.nextInt();
    key = key.substring(0, 15);
    Log.d("outTradeNo", "outTradeNo: " + key);
    return key;
  }

  /**
   * iItem is 1-based. For example, iItem 3 reads index 2 and gives a price of "12800" fen. An
   * out-of-range item keeps the default name and a price of 1000000 fen.
   */
  public void Pay(int iItem, String iOrderNo) {

    String ProdName = "错误的商品";
    String iProdPrice = "1000000";
    if (iItem >= 1 && iItem <= WS_Items.length) {
      ProdName = WS_Items[iItem - 1][0];
      iProdPrice = WS_Items[iItem - 1][1];
      ecLogUtil.ecLogInfo("ProductInfo", "name:" + ProdName + "  money:" + iProdPrice);
    }
    // The TreeMap keeps keys in ascending order, and createSign depends on that order to build the
    // string it hashes.
    SortedMap<String, String> packageParams = new TreeMap<String, String>();

    packageParams.put("appid", "YOUR_WX_APP_ID");
    packageParams.put("body", ProdName);
    packageParams.put("mch_id", "YOUR_WX_MCH_ID");
    packageParams.put("nonce_str", getNonceStr());
    packageParams.put("notify_url", "https://notify.example/wxpaytoalipay/");
    packageParams.put("out_trade_no", iOrderNo);
    packageParams.put("spbill_create_ip", "8.8.8.8");
    packageParams.put("total_fee", iProdPrice);
    packageParams.put("trade_type", "APP");
    // createSign leaves "key" out of the sorted pairs and appends it last. getXml removes it
    // before the map is turned into XML.
    packageParams.put("key", "YOUR_WXPAY_API_KEY");
    // getXml computes this again and overwrites it. The result is the same because createSign
    // skips the "sign" entry.
    String sign = createSign(packageParams);

    packageParams.put("sign", sign);

    PostSuccess.MapResult pre = new PostSuccess.MapResult() {
      @Override
      public void getResultSuccess(Map map) {
        // This set uses the client-side field names (partnerid, prepayid, noncestr, timestamp,
        // package), which differ from the unified-order names above.
        SortedMap<String, String> signParams = new TreeMap<String, String>();

        signParams.put("key", "YOUR_WXPAY_API_KEY");

        signParams.put("timestamp", getTimeStamp());
        signParams.put("package", "Sign=WXPay");
        // Both values come from the parsed reply. If one is missing, get returns null, and
        // createSign drops null values from the signed string.
        signParams.put("noncestr", (String) map.get("nonce_str"));
        signParams.put("partnerid", "YOUR_WX_MCH_ID");
        signParams.put("appid", "YOUR_WX_APP_ID");
        signParams.put("prepayid", (String) map.get("prepay_id"));
        signParams.put("sign", createSign(signParams));

        req = new PayReq();

        req.appId = signParams.get("appid");
        req.partnerId = signParams.get("partnerid");
        req.prepayId = signParams.get("prepayid");
        req.nonceStr = signParams.get("noncestr");
        req.timeStamp = signParams.get("timestamp");
        // This must match the "package" value signed above, or the signature will not fit the
        // request.
        req.packageValue = "Sign=WXPay";
        req.sign = signParams.get("sign");
        api.sendReq(req);


      }
    };
    getPrepayApp(packageParams, pre);
  }

  /**
   * Builds "k=v&" for each non-empty value in key order, skipping sign and key, then appends
   * "key=" plus the key and takes an uppercase MD5 of the UTF-8 bytes. For example, {appid=a,
   * body=b, key=K} hashes "appid=a&body=b&key=K".
   */
  private static String createSign(SortedMap<String, String> packageParams) {
    StringBuffer sb = new StringBuffer();
    Set<Entry<String, String>> es = packageParams.entrySet();
    Iterator<Entry<String, String>> it = es.iterator();
    while (it.hasNext()) {
      Map.Entry<String, String> entry = it.next();
      String k = entry.getKey();
      String v = entry.getValue();
      if (null != v && !"".equals(v) && !"sign".equals(k) && !"key".equals(k)) {
        sb.append(k + "=" + v + "&");
      }
    }

    // If the map has no "key" entry, get returns null and this appends the text "key=null".
    sb.append("key=" + packageParams.get("key"));

    return MD5Util.MD5Encode(sb.toString(), "utf-8").toUpperCase();
  }

  /**
   * Post, read the reply, parse the XML, then call mapResult. A null parse result stops the chain
   * without calling mapResult or ResPurchase.
   */
  private static void getPrepayApp(SortedMap<String, String> packageParams, final PostSuccess.MapResult mapResult) {
    try {
      //统一预下单接口
      client.callHttpPost("https://api.mch.weixin.qq.com/pay/unifiedorder", getXml(packageParams), new PostSuccess() {

        @Override
        public void onSuccess() {
          client.getResContent(new PostSuccess.Response() {

            @Override
            public void responseSuccess(String sResponse) {
              XMLUtil.doXMLParseM(sResponse, new PostSuccess.XMLback() {

                @Override
                public void xmlSuccess(Map map) {
                  if (map != null) {
                    mapResult.getResultSuccess(map);
                  }
                }
              });
            }
          });

        }

        @Override
        public void onFailed() {
          // A Toast needs a Looper on the calling thread. prepare gives this thread one, and loop
          // keeps that looper running, so loop does not return while the looper runs.
          Looper.prepare();
          Toast.makeText(WSActivity.GetContext(), "请检查网络是否畅通，再进行支付!", Toast.LENGTH_LONG).show();
          WSActivity.GetGameActivity().ResPurchase(-1, WSActivity.ORDERNO);
          Looper.loop();
        }

      });

    } catch (Exception e) {
      // Covers exceptions thrown while the request is being built or posted, and reports the
      // purchase as failed with -1.
      e.printStackTrace();
      WSActivity.GetGameActivity().ResPurchase(-1, WSActivity.ORDERNO);
    }

  }

  /**
   * Seconds since the epoch as a decimal string, so 1700000000123 ms becomes "1700000000".
   */
  private String getTimeStamp() {
    Date date = new Date();
    long time = date.getTime() / 1000;
    return "" + time;
  }

  private String getNonceStr() {
    Random random = new Random();
    // The input is 0–9999 in decimal digits, which GBK encodes the same way as ASCII. The result
    // is an MD5 string.
    return MD5Util.MD5Encode(String.valueOf(random.nextInt(10000)), "GBK");
  }

  private static String getXml(SortedMap<String, String> packageParams) {

    // This changes the caller's map. The sign must be computed before "key" is removed, because
    // createSign appends the key's value.
    String sign = createSign(packageParams);
    packageParams.remove("key");
    packageParams.put("sign", sign);
    StringBuffer sb = new StringBuffer();
    sb.append("<xml>");
    Set<Entry<String, String>> es = packageParams.entrySet();
    Iterator<Entry<String, String>> it = es.iterator();
    while (it.hasNext()) {
      Map.Entry<String, String> entry = it.next();
      String k = entry.getKey();
      String v = entry.getValue();

      // These values go inside CDATA, so characters such as < or & in a product name do not break
      // the XML. All other values are inserted as they are.
      if ("attach".equalsIgnoreCase(k) || "body".equalsIgnoreCase(k) || "sign".equalsIgnoreCase(k)) {
        sb.append("<" + k + ">" + "<![CDATA[" + v + "]]></" + k + ">");
      } else {
        sb.append("<" + k + ">" + v + "</" + k + ">");
      }

    }
    sb.append("</xml>");
    return sb.toString();
  }
}
