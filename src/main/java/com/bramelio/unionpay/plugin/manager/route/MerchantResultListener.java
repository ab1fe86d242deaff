/*
 * Callbacks a merchant implements to receive a payment's outcome: success, failure, or unknown.
 */
package com.bramelio.unionpay.plugin.manager.route;

/**
 * MerchantResultListener 类描述：商户接收支付结果的回调，由商户实现
 */
public interface MerchantResultListener {

  void onSuccess();

  void onFail(String errorCode, String errorMsg);

  void onUnknown(String errorCode, String errorMsg);
}
