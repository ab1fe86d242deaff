/*
 * One mutable static gateway address, which each gateway request reads afresh.
 */
package com.bramelio.unionpay.plugin.conf;

/**
 * GatewayConfig 类描述：支付网关地址，默认指向本机
 */
public class GatewayConfig {
  public static String gatewayUrl = "http://127.0.0.1:8930/gateway";
}
