/*
 * Drives an Alipay WAP payment from a payment link "tn" taken from the launching intent. An
 * alipays: link is handed straight to Alipay; any other link is loaded in a hidden WebView that
 * reloads each redirect itself until one becomes an alipays: link. While Alipay opens, a
 * background thread polls for its process and dismisses the loading dialog through mHandler. On
 * the resume that follows Alipay, onResume asks the model for the trade result, and
 * QueryResultTaskHandler reports to MerchantRouteManager, finishes all presenters and clears
 * MessageCache. bindModel must run before initData, which reads its bundle, and initData must run
 * before bindView, which needs tn.
 */
package com.bramelio.unionpay.plugin.inner_plugin.alipaywp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelio.unionpay.plugin.conf.ErrorCode;
import com.bramelio.unionpay.plugin.conf.flag.BRAMELIO_ERROR_CODE;
import com.bramelio.unionpay.plugin.core.task.dto.TaskMessage;
import com.bramelio.unionpay.plugin.core.task.handle.BramelioTaskHandler;
import com.bramelio.unionpay.plugin.inner_plugin.alipaywp.model.AlipayNotifyModel;
import com.bramelio.unionpay.plugin.log.LogUtils;
import com.bramelio.unionpay.plugin.manager.cache.MessageCache;
import com.bramelio.unionpay.plugin.manager.route.MerchantRouteManager;
import com.bramelio.unionpay.plugin.presenter.BasePresenter;
import com.bramelio.unionpay.plugin.utils.BackgroundUtil;
import com.bramelio.unionpay.plugin.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AlipayNotifyActivity 类描述：支付宝WAP
 */
public class AlipayNotifyActivity extends BasePresenter {
  private String appId = null;
  private String mhtOrderNo = null;
  /**
   * Counts resumes that pass the early-return check in onResume; only even values trigger the
   * result query.
   */
  private int resumeCount = 0;
  private boolean stopFlag = false;
  /**
   * Set when Alipay was launched, so that the resume after the following stop queries the result
   * instead of returning early.
   */
  private boolean openAlipayed = false;
  /**
   * Written by the listener thread and read in its loop condition; once true, the loop ends after
   * posting one dismiss message.
   */
  private boolean isAlipayForground = false;
  private String tn = null;
  private String respOutputType = null;
  private WebView webView = null;
  private int loadCount = 0;
  /**
   * Latest URL the WebView was asked to navigate to; onPageFinished compares against it to tell
   * whether the page redirected onward.
   */
  private String currentLoadUrl = null;
  private Map<String, String> extraHeaders = null;
  private Map<String, String> redirectHeaders = null;
  /**
   * Milliseconds after a page starts before the load-progress timer first runs.
   */
  private final int TIMEOUT = 10000;
  private Bundle bundle = null;
  private AlipayNotifyModel model = null;
  private Thread aliTask = null;
  private Timer mTimer;
  private TimerTask mTimerTask;

  /**
   * Created on the constructing thread's looper, the main thread for an activity, so the listener
   * thread can reach the dialog through it. what 0 only dismisses the loading; what 1 also reports
   * PE007 to the merchant.
   */
  Handler mHandler = new Handler() {

    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == 0) {
        closeLoading();
      }
      if (msg.what == 1) {
        closeLoadingAndDialog();
        MerchantRouteManager.getInstance()
          .callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(), BRAMELIO_ERROR_CODE.PE007.getErrorMsg());
      }
    }
  };

  /**
   * 关闭进度条loading框
   */
  private void closeLoadingAndDialog() {
    // Unlike closeLoading, this dismisses even while the activity is finishing, so it can be used
    // on the paths that end the flow.
    if (loading != null) {
      loading.dismiss();
      LogUtils.i("微信通知进度条结束");
    }
  }

  /**
   * 启动支付宝 判断是否是支付宝支付
   *
   * @param url
   * @return
   */
  private boolean jumpToAlipay(String url) {
    // Returns true for any alipays: link even when launching fails, because that failure is
    // already reported here and the caller must not load the link in the WebView.
    final Uri uri = Uri.parse(url);
    if (StringUtils.isBlank(url) || !"alipays".equals(uri.getScheme())) {
      return false;
    } else {
      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      // The listener starts before the launch so that the loading dialog closes as soon as the
      // Alipay process is detected.
      startListenAlipay();

      try {
        startActivity(intent);
        openAlipayed = true;
      } catch (ActivityNotFoundException ex) {
        openAlipayed = false;
        if (!isFinishing()) {
          // 支付宝未安装
          closeLoadingAndDialog();
          MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(),
            "支付宝 未安装");
          finishAllPresenter();
          MessageCache.getInstance().clearAll();
          openAlipayed = false;
        }
      }
      return true;
    }
  }

  /**
   * 加载url，headers为空时不带请求头
   *
   * @param view
   * @param url
   */
  private void loadUrl(WebView view, String url, Map<String, String> headers) {
    if (headers == null) {
      view.loadUrl(url);
    } else {
      view.loadUrl(url, headers);
    }
    // loadCount is only used in logging.
    loadCount++;
  }

  /**
   * 开启支付宝监听
   */
  private void startListenAlipay() {
    // Above Lollipop the check uses the running-task query; otherwise the running-app-process
    // query. Both loops are identical apart from that call.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      aliTask = new Thread(new Runnable() {
        public void run() {
          // Polls every 20 ms until Alipay is detected, onStop sets stopFlag, or the thread is
          // interrupted.
          while (isAlipayForground == false && AlipayNotifyActivity.this.stopFlag == false) {

            isAlipayForground = BackgroundUtil
              .getRunningTask(AlipayNotifyActivity.this, "com.eg.android.AlipayGphone");

            if (isAlipayForground == false) {
              try {
                Thread.sleep(20);
              } catch (InterruptedException e) {
                break;
              }
            } else {
              mHandler.sendEmptyMessage(0);
            }
          }
        }
      });
      aliTask.start();
    } else {
      aliTask = new Thread(new Runnable() {
        public void run() {
          while (isAlipayForground == false && AlipayNotifyActivity.this.stopFlag == false) {

            isAlipayForground = BackgroundUtil.getRunningAppProcesses(
              AlipayNotifyActivity.this, "com.eg.android.AlipayGphone");

            if (isAlipayForground == false) {
              try {
                Thread.sleep(20);
              } catch (InterruptedException e) {
                break;
              }
            } else {
              mHandler.sendEmptyMessage(0);
            }
          }
        }
      });
      aliTask.start();
    }
  }

  @Override
  protected void bindModel() {
    // Must precede initData, which reads appId, mhtOrderNo, respOutputType and tn from this
    // bundle.
    bundle = getIntent().getExtras();
    model = new AlipayNotifyModel(this);
  }

  @Override
  public void bindView() {
    // The WebView stays hidden; only the loading dialog is visible while the link is resolved.
    setTheme(android.R.style.Theme_Holo_InputMethod);
    loading.setLoadingMsg("正在加载支付宝支付...");
    loading.show();
    webView = new WebView(this);
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webView.setVisibility(View.GONE);
    setContentView(webView);

    // A non-alipays tn is loaded in the WebView, and its page callbacks decide between redirect,
    // failure and timeout.
    if (!jumpToAlipay(tn)) {
      loadUrl(webView, tn, extraHeaders);
      webView.setWebViewClient(new WebViewClient() {
        // 页面加载完毕
        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          LogUtils.i("pageFinished = " + url);
          if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
          }
          // The 400 ms delay leaves time for a redirect from the finished page to reach
          // shouldOverrideUrlLoading and change currentLoadUrl.
          Handler handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              LogUtils.i("开始检测是否跳转 url = " + url + "       /n currentUrl = " + currentLoadUrl + " /nloadCount = " + loadCount
                + "/n output = " + respOutputType);
              // Example: tn is an https link and its page finishes with no redirect, so url equals
              // currentLoadUrl and PE002 is reported. If the page redirected to an alipays: link,
              // currentLoadUrl holds that link and no failure is reported.
              if (url.equals(currentLoadUrl)) {
                // 跳转已经失败
                LogUtils.i("未跳转到weixin://");
                runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                    MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(),
                      "支付宝支付链接请求失败");
                    finishAllPresenter();
                    MessageCache.getInstance().clearAll();
                    openAlipayed = false;
                  }
                });
              }
            }
          }, 400);
        }

        // 页面开始加载
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          super.onPageStarted(view, url, favicon);
          LogUtils.i("pageStarted = " + url);
          // Holds progress readings taken on the UI thread, because the timer thread may not call
          // the WebView directly.
          final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>(1));
          // A page that starts again replaces the earlier page's load timeout.
          if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
          }
          mTimer = new Timer();
          mTimerTask = new TimerTask() {
            @Override
            public void run() {
              webView.post(new Runnable() {
                @Override
                public void run() {
                  progress.add(webView.getProgress());
                }
              });
              // The reading posted by an earlier run is used; the first run has none yet.
              if (progress.isEmpty()) {
                return;
              }
              int currentProgress = progress.get(progress.size() - 1);
              // Still under 100 after the timeout means the page did not load, so the flow ends
              // with PE002. onPageFinished cancels this timer first when the page completes in
              // time.
              if (currentProgress < 100) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(),
                      BRAMELIO_ERROR_CODE.PE002.getErrorMsg());
                    finishAllPresenter();
                    MessageCache.getInstance().clearAll();
                    openAlipayed = false;
                  }
                });
                if (mTimer != null) {
                  mTimer.cancel();
                  mTimer.purge();
                }
              }
              if (currentProgress == 100) {
                if (mTimer != null) {
                  mTimer.cancel();
                  mTimer.purge();
                }
              }
            }
          };
          // First run after TIMEOUT, then every 1 ms until a reading of any value is seen, because
          // both branches cancel the timer.
          mTimer.schedule(mTimerTask, TIMEOUT, 1);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          currentLoadUrl = url;
          if (!jumpToAlipay(url))
            loadUrl(view, url, redirectHeaders);
          // Always true, so the WebView never follows a URL on its own. Non-Alipay URLs are
          // reloaded here with redirectHeaders.
          return true;
        }
      });
    }
  }

  @Override
  public void closeLoading() {
    // Skips dismissing while finishing, since this is also reached from the listener's message
    // after the activity may be closing.
    if (loading != null && !isFinishing()) {
      loading.dismiss();
    }
  }

  @Override
  public void initData() {
    this.stopFlag = false;
    this.openAlipayed = false;
    this.appId = bundle.getString("appId");
    this.mhtOrderNo = bundle.getString("mhtOrderNo");
    this.respOutputType = bundle.getString("respOutputType");
    this.tn = bundle.getString("tn");
    // Starting with tn means that the first page finishing with no redirect is treated as a failed
    // jump.
    currentLoadUrl = tn;
  }

  @Override
  public void releaseViewResource() {
  }

  @Override
  public void modelCallBack(TaskMessage message) {

    // Only funcode 3 is handled, as a trade-result query response; other codes are ignored.
    switch (message.funcode) {
      case 3:
        LogUtils.i("message = " + message.toString());
        new QueryResultTaskHandler().handleTaskResult(message);
        break;
      default:
        break;
    }
  }

  private class QueryResultTaskHandler extends BramelioTaskHandler {

    @Override
    public void handleSuccess(TaskMessage message) {
      LogUtils.i("handleSuccess");
      String tradeStatus = message.mask.get("tradeStatus");
      // "A001" is the only status reported as success; A00H, A003 and unlisted statuses give
      // unknown with PE009, and A002 gives unknown with PE004.
      if ("A001".equals(tradeStatus)) {
        closeLoadingAndDialog();
        MerchantRouteManager.getInstance().callMerchantSuccess();
        finishAllPresenter();
        MessageCache.getInstance().clearAll();
      } else if ("A00H".equals(tradeStatus)) {
        closeLoadingAndDialog();
        MerchantRouteManager.getInstance().callMerchantUnknown(ErrorCode.PE009.name(), ErrorCode.PE009.getErrorMsg());
        finishAllPresenter();
        MessageCache.getInstance().clearAll();
      } else if ("A002".equals(tradeStatus)) {
        closeLoadingAndDialog();
        MerchantRouteManager.getInstance().callMerchantUnknown(ErrorCode.PE004.name(), ErrorCode.PE004.getErrorMsg());
        finishAllPresenter();
        MessageCache.getInstance().clearAll();
      } else if ("A003".equals(tradeStatus)) {
        closeLoadingAndDialog();
        MerchantRouteManager.getInstance().callMerchantUnknown(ErrorCode.PE009.name(), ErrorCode.PE009.getErrorMsg());
        finishAllPresenter();
        MessageCache.getInstance().clearAll();
      } else {
        closeLoadingAndDialog();
        MerchantRouteManager.getInstance().callMerchantUnknown(ErrorCode.PE009.name(), ErrorCode.PE009.getErrorMsg());
        finishAllPresenter();
        MessageCache.getInstance().clearAll();
      }
      openAlipayed = false;
    }

    @Override
    public void handleError(TaskMessage message) {
      closeLoadingAndDialog();
      // The failure carries the error code and response message from the task itself.
      MerchantRouteManager.getInstance().callMerchantFail(message.errorCode, message.respMsg);
      finishAllPresenter();
      MessageCache.getInstance().clearAll();
      openAlipayed = false;

    }

    @Override
    public void handleNetTimeOutError(TaskMessage message) {
      LogUtils.i("查询超时");
      closeLoadingAndDialog();
      MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), "支付宝交易查询超时");
      finishAllPresenter();
      MessageCache.getInstance().clearAll();
      openAlipayed = false;
    }
  }

  /**
   * Does not call super, so Back never closes the activity while the payment is in progress.
   */
  @Override
  public void onBackPressed() {
    LogUtils.i("onBackPressed");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A window feature must be requested before a content view is set, so this precedes
    // super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    LogUtils.i("onDestroy");
    // Cancelling the timer first keeps a pending progress task from posting to the WebView after
    // it is destroyed.
    if (mTimer != null) {
      mTimer.cancel();
      mTimer.purge();
    }
    webView.destroy();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      // Consumes HOME key events passed to this activity; every other key goes to the default
      // handling.
      case KeyEvent.KEYCODE_HOME:
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LogUtils.i("onResume");
    // An early return happens only after onStop while Alipay was not launched. Every other resume
    // increments resumeCount, and only even counts query the result. The first resume after creation
    // gives 1, which is skipped; returning from Alipay gives 2, which queries; the next cycle
    // gives 3 and then 4.
    if (stopFlag && !openAlipayed) {
      return;
    } else {
      resumeCount++;
      if (resumeCount % 2 == 0) {
        LogUtils.i("开始查询");
        // Stops any WebView navigation so that a late page callback cannot report a failure during
        // the query.
        webView.stopLoading();
        loading.setLoadingMsg("正在查询交易结果...");
        loading.show();
        model.toSK003(appId, mhtOrderNo);
        // After the query, a later stop and resume with no new Alipay launch takes the early
        // return, so the query is not repeated.
        openAlipayed = false;
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    LogUtils.i("微信通知Activity结束");
    // Also ends the listener thread's loop and marks that the next resume follows a stop.
    stopFlag = true;
    closeLoadingAndDialog();
  }
}
