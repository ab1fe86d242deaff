/*
 * Base activity for plugin screens that adds each instance to a shared static list on create and
 * removes it on destroy, so that finishAllPresenter can close every open screen.
 */
package com.bramelio.unionpay.plugin.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.bramelio.unionpay.plugin.core.task.dto.TaskMessage;
import com.bramelio.unionpay.plugin.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * BasePresenter 类描述：插件页面的基类，持有loading框并登记所有打开的页面
 */
public abstract class BasePresenter extends Activity {
  private static final List<BasePresenter> presenters = new ArrayList<BasePresenter>();
  protected LoadingDialog loading = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    presenters.add(this);
    loading = new LoadingDialog(this);
    // loading already exists when these hooks run, so they may use it; the order is model, then
    // data, then view.
    bindModel();
    initData();
    bindView();
  }

  @Override
  protected void onDestroy() {
    releaseViewResource();
    presenters.remove(this);
    super.onDestroy();
  }

  /**
   * 结束所有打开的页面
   */
  public void finishAllPresenter() {
    // Iterates over a copy so that removals made in onDestroy cannot disturb the loop.
    for (BasePresenter presenter : new ArrayList<BasePresenter>(presenters)) {
      presenter.finish();
    }
  }

  protected abstract void bindModel();

  public abstract void initData();

  public abstract void bindView();

  public abstract void closeLoading();

  public abstract void releaseViewResource();

  public abstract void modelCallBack(TaskMessage message);
}
