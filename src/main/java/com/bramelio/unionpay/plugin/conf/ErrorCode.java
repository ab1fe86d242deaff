/*
 * Fixed codes for a trade whose outcome is not known, each paired with its message text.
 */
package com.bramelio.unionpay.plugin.conf;

public enum ErrorCode {
  PE004("交易处理中，结果未知"),
  PE009("交易结果未知");

  private final String errorMsg;

  ErrorCode(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  public String getErrorMsg() {
    return errorMsg;
  }
}
