/*
 * Keeps the one merchant listener in a singleton and forwards each payment outcome to it.
 */
package com.bramelio.unionpay.plugin.manager.route;

/**
 * MerchantRouteManager 类描述：把支付结果交给商户
 */
public class MerchantRouteManager {
  private static final MerchantRouteManager instance = new MerchantRouteManager();
  /**
   * Must be set before any callMerchant method runs, because each of them calls it directly;
   * setting it again replaces the earlier listener.
   */
  private MerchantResultListener listener = null;

  public static MerchantRouteManager getInstance() {
    return instance;
  }

  /**
   * 商户在启动支付前设置结果回调
   */
  public void setMerchantResultListener(MerchantResultListener listener) {
    this.listener = listener;
  }

  public void callMerchantSuccess() {
    listener.onSuccess();
  }

  public void callMerchantFail(String errorCode, String errorMsg) {
    listener.onFail(errorCode, errorMsg);
  }

  public void callMerchantUnknown(String errorCode, String errorMsg) {
    listener.onUnknown(errorCode, errorMsg);
  }
}
