/*
 * Routes one gateway result to one of three subclass hooks: no reply, an error reply, or success.
 */
package com.bramelio.unionpay.plugin.core.task.handle;

import com.bramelio.unionpay.plugin.core.task.dto.TaskMessage;

/**
 * BramelioTaskHandler 类描述：按网关的应答分发交易结果
 */
public abstract class BramelioTaskHandler {

  /**
   * mask is checked first, so a null mask means timeout whatever errorCode holds, and any non-null
   * errorCode, even an empty one, counts as an error.
   */
  public void handleTaskResult(TaskMessage message) {
    if (message.mask == null) {
      handleNetTimeOutError(message);
    } else if (message.errorCode != null) {
      handleError(message);
    } else {
      handleSuccess(message);
    }
  }

  public abstract void handleSuccess(TaskMessage message);

  public abstract void handleError(TaskMessage message);

  public abstract void handleNetTimeOutError(TaskMessage message);
}
