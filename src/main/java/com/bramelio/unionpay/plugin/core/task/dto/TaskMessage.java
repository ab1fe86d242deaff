/*
 * Result of one gateway trade: a function number, the reply's flat fields in mask, and errorCode
 * and respMsg copied from them.
 */
package com.bramelio.unionpay.plugin.core.task.dto;

import java.util.Map;

/**
 * TaskMessage 类描述：一次网关交易的结果；mask为空表示网关未应答
 */
public class TaskMessage {
  public int funcode;
  public Map<String, String> mask;
  public String errorCode;
  public String respMsg;

  @Override
  public String toString() {
    return "TaskMessage{funcode=" + funcode + ", mask=" + mask + ", errorCode=" + errorCode + ", respMsg=" + respMsg + "}";
  }
}
