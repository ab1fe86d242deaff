/*
 * A progress dialog that neither back press nor an outside tap can dismiss, so code must close it.
 */
package com.bramelio.unionpay.plugin.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * LoadingDialog 类描述：加载中提示框
 */
public class LoadingDialog extends ProgressDialog {

  public LoadingDialog(Context context) {
    super(context);
    setCancelable(false);
  }

  public void setLoadingMsg(String msg) {
    setMessage(msg);
  }
}
