/*
 * Queries the payment gateway for a trade result on a worker thread and hands it to the presenter
 * on the main thread. toSK003 builds the form, post does the HTTP exchange, and the JSON reply is
 * flattened into a TaskMessage whose mask stays null when the gateway could not be reached or
 * read.
 */
package com.bramelio.unionpay.plugin.inner_plugin.alipaywp.model;

import android.os.Handler;
import android.os.Looper;

import com.bramelio.unionpay.plugin.conf.GatewayConfig;
import com.bramelio.unionpay.plugin.core.task.dto.TaskMessage;
import com.bramelio.unionpay.plugin.presenter.BasePresenter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

/**
 * AlipayNotifyModel 类描述：向支付网关查询支付宝交易结果
 */
public class AlipayNotifyModel {
  /**
   * Applies to connect and to read separately, so one query can take about 20 s before failing.
   */
  private static final int TIMEOUT = 10000;
  private final BasePresenter presenter;

  public AlipayNotifyModel(BasePresenter presenter) {
    this.presenter = presenter;
  }

  /**
   * SK003 交易结果查询，结果在主线程交给presenter.modelCallBack
   */
  public void toSK003(final String appId, final String mhtOrderNo) {
    new Thread(new Runnable() {
      public void run() {
        final TaskMessage message = new TaskMessage();
        message.funcode = 3;
        try {
          // Both values are URL-encoded so an '&' or '=' inside them cannot break the form.
          String body = "funcode=SK003&appId=" + URLEncoder.encode(appId, "UTF-8")
            + "&mhtOrderNo=" + URLEncoder.encode(mhtOrderNo, "UTF-8");
          JSONObject reply = new JSONObject(post(body));
          message.mask = new HashMap<String, String>();
          for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.mask.put(key, reply.getString(key));
          }
          message.errorCode = message.mask.get("errorCode");
          message.respMsg = message.mask.get("respMsg");
        } catch (IOException | JSONException e) {
          // Reset because a failure inside the copy loop would otherwise leave a partial map that
          // reads as an answer.
          message.mask = null;
        }
        // Posted to the main looper so modelCallBack may touch views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
            presenter.modelCallBack(message);
          }
        });
      }
    }).start();
  }

  /**
   * Reads GatewayConfig.gatewayUrl on every call, and an error HTTP status also ends in
   * IOException.
   */
  private String post(String body) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(GatewayConfig.gatewayUrl).openConnection();
    try {
      conn.setConnectTimeout(TIMEOUT);
      conn.setReadTimeout(TIMEOUT);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.getBytes("UTF-8"));
      }
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1; ) {
          reply.write(buf, 0, n);
        }
      }
      return reply.toString("UTF-8");
    } finally {
      conn.disconnect();
    }
  }
}
