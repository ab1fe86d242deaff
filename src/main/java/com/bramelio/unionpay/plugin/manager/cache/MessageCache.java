/*
 * A single process-wide, thread-safe map for values kept during one payment; clearAll empties it.
 */
package com.bramelio.unionpay.plugin.manager.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * MessageCache 类描述：一次支付过程中缓存的消息
 */
public class MessageCache extends ConcurrentHashMap<String, Object> {
  private static final MessageCache instance = new MessageCache();

  public static MessageCache getInstance() {
    return instance;
  }

  public void clearAll() {
    clear();
  }
}
