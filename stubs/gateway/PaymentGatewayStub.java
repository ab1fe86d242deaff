/*
 * Stand-in for the payment gateway, which is a billing service and cannot be had here. It is not
 * the real gateway: an HTTP server on loopback that answers the SK003 trade query
 * (form fields funcode, appId, mhtOrderNo; reply one flat JSON object) from the trade statuses
 * it holds. It holds none of its own, so every order is answered as unpaid unless code among the
 * tests puts a status into it.
 *
 * Start: java stubs/gateway/PaymentGatewayStub.java [port]   (default port 8930)
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentGatewayStub {
  private final Map<String, String> tradeStatuses = new ConcurrentHashMap<>();
  private final HttpServer server;

  public PaymentGatewayStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/gateway", this::answer);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    PaymentGatewayStub stub = new PaymentGatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 8930);
    System.out.println("payment gateway stand-in at " + stub.url());
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway";
  }

  public void putTradeStatus(String appId, String mhtOrderNo, String tradeStatus) {
    tradeStatuses.put(appId + "/" + mhtOrderNo, tradeStatus);
  }

  public void stop() {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      String[] kv = pair.split("=", 2);
      form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    String status = tradeStatuses.get(form.get("appId") + "/" + form.get("mhtOrderNo"));
    String reply;
    if (!"SK003".equals(form.get("funcode"))) {
      reply = "{\"errorCode\":\"UNSUPPORTED\",\"respMsg\":\"不支持的交易\"}";
    } else if (status == null) {
      reply = "{\"errorCode\":\"UNPAID\",\"respMsg\":\"订单未支付\"}";
    } else {
      reply = "{\"funcode\":\"SK003\",\"tradeStatus\":\"" + status + "\"}";
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
