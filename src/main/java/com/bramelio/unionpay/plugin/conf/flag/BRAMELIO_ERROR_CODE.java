/*
 * Plugin failure codes, one for a failed or timed-out request and one for Alipay not opening.
 */
package com.bramelio.unionpay.plugin.conf.flag;

public enum BRAMELIO_ERROR_CODE {
  PE002("请求失败或超时"),
  PE007("无法打开支付宝");

  private final String errorMsg;

  BRAMELIO_ERROR_CODE(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  public String getErrorMsg() {
    return errorMsg;
  }
}
