// Stand-in for WeChat Pay's unified-order service (a billing service, not rebuilt here): a local HTTP server.
// POST /pay/unifiedorder checks the order's sign with the merchant key; a good one gets a new prepay_id, which
// it keeps among the order's fields in Orders; an order stays unpaid. Alone: java stubs/wxpay/WxPayServer.java 8090
package wxpay;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WxPayServer {
  private static final Pattern FIELD = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[)?([^<]*?)(?:]]>)?</\\1>");
  public final List<Map<String, String>> Orders = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public WxPayServer(int port, String key) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/pay/unifiedorder", exchange -> {
      SortedMap<String, String> order = new TreeMap<>();
      Matcher m = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      while (m.find()) {
        order.put(m.group(1), m.group(2));
      }
      String reply = "<return_code>FAIL</return_code><return_msg>SIGNERROR</return_msg>";
      // Only the sign is checked here. WeChat Pay also rejects orders that lack required fields
      // such as notify_url or spbill_create_ip, and its success reply carries its own sign, which
      // this reply lacks.
      if (Sign(order, key).equals(order.get("sign"))) {
        order.put("prepay_id", "wx" + NewId());
        reply = "<return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><appid>" + order.get("appid")
            + "</appid><mch_id>" + order.get("mch_id") + "</mch_id><trade_type>" + order.get("trade_type")
            + "</trade_type><nonce_str>" + NewId() + "</nonce_str><prepay_id>" + order.get("prepay_id") + "</prepay_id>";
      }
      Orders.add(order);
      byte[] body = ("<xml>" + reply + "</xml>").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  // WeChat Pay's sign: upper-case MD5 of the sorted non-empty fields but sign, then key=
  public static String Sign(SortedMap<String, String> fields, String key) {
    StringBuilder sb = new StringBuilder();
    fields.forEach((k, v) -> {
      if (!v.isEmpty() && !k.equals("sign")) {
        sb.append(k).append('=').append(v).append('&');
      }
    });
    try {
      byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest((sb + "key=" + key).getBytes(StandardCharsets.UTF_8));
      return String.format("%032X", new java.math.BigInteger(1, md5));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String NewId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  public int Port() {
    return server.getAddress().getPort();
  }

  public void Stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    new WxPayServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "YOUR_WXPAY_API_KEY");
  }
}
