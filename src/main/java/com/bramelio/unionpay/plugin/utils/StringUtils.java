/*
 * isBlank gives true for null, for empty text and for whitespace-only text such as "  ".
 */
package com.bramelio.unionpay.plugin.utils;

public class StringUtils {

  public static boolean isBlank(String str) {
    return str == null || str.trim().length() == 0;
  }
}
