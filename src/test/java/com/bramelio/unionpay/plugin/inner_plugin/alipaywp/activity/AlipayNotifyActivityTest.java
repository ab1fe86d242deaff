/*
 * Robolectric tests for AlipayNotifyActivity that drive it through intents, lifecycle steps and
 * its WebView client against a local HTTP gateway server, which each test starts on a free port.
 * The merchant listener records each outcome as one line of text, so every test compares results
 * with an exact expected list. The helpers idle the main looper so that posted callbacks get to
 * run, and tearDown destroys every launched activity and stops the server.
 */
package com.bramelio.unionpay.plugin.inner_plugin.alipaywp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;

import com.bramelio.unionpay.plugin.conf.ErrorCode;
import com.bramelio.unionpay.plugin.conf.GatewayConfig;
import com.bramelio.unionpay.plugin.conf.flag.BRAMELIO_ERROR_CODE;
import com.bramelio.unionpay.plugin.manager.cache.MessageCache;
import com.bramelio.unionpay.plugin.manager.route.MerchantResultListener;
import com.bramelio.unionpay.plugin.manager.route.MerchantRouteManager;

import gateway.PaymentGatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlipayNotifyActivityTest {
  private static final String ALIPAY_URL = "alipays://platformapi/startapp?appId=20000067";
  private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Every launched controller is torn down in tearDown, and a test that destroys one itself
   * removes it first.
   */
  private final List<ActivityController<AlipayNotifyActivity>> controllers = new ArrayList<>();
  private PaymentGatewayStub gateway;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, and url() then reports the port that was bound.
    gateway = new PaymentGatewayStub(0);
    // Points the query code at this server; the address is read on each request, so setting it
    // here is enough.
    GatewayConfig.gatewayUrl = gateway.url();
    // Each outcome becomes one line, e.g. onFail("UNPAID", "订单未支付") adds "fail UNPAID 订单未支付".
    MerchantRouteManager.getInstance().setMerchantResultListener(new MerchantResultListener() {
      public void onSuccess() {
        results.add("success");
      }

      public void onFail(String errorCode, String errorMsg) {
        results.add("fail " + errorCode + " " + errorMsg);
      }

      public void onUnknown(String errorCode, String errorMsg) {
        results.add("unknown " + errorCode + " " + errorMsg);
      }
    });
  }

  @After
  public void tearDown() {
    for (ActivityController<AlipayNotifyActivity> controller : controllers) {
      controller.pause().stop().destroy();
    }
    gateway.stop();
  }

  /**
   * appId app1 matches the key that tests pass to putTradeStatus, so a status stored for app1 and
   * order X is what the server returns when order X is queried.
   */
  private ActivityController<AlipayNotifyActivity> launch(String mhtOrderNo, String tn) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlipayNotifyActivity.class)
      .putExtra("appId", "app1").putExtra("mhtOrderNo", mhtOrderNo)
      .putExtra("respOutputType", "0").putExtra("tn", tn);
    ActivityController<AlipayNotifyActivity> controller = Robolectric.buildActivity(AlipayNotifyActivity.class, intent);
    controllers.add(controller);
    return controller.setup();
  }

  /** The user comes back from Alipay, then waits for what the merchant is told. */
  private void returnFromAlipay(ActivityController<AlipayNotifyActivity> controller) throws InterruptedException {
    controller.pause().stop().start().resume();
    // Polls at most 1000 times 10 ms, about 10 s, and stops at the first recorded outcome.
    for (int i = 0; i < 1000 && results.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static ProgressDialog loading() {
    return (ProgressDialog) ShadowDialog.getLatestDialog();
  }

  private static WebView webView(AlipayNotifyActivity activity) {
    // Takes the first child of the content view, so the WebView is expected to be that child.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void alipaysTnOpensAlipay() {
    AlipayNotifyActivity activity = launch("o1", ALIPAY_URL).get();

    assertTrue(loading().isShowing());
    assertEquals("正在加载支付宝支付...", shadowOf(loading()).getMessage().toString());
    // An alipays tn is expected to be opened at once with an ACTION_VIEW intent whose data is the
    // tn itself.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse(ALIPAY_URL), started.getData());
  }

  @Test
  public void httpTnFollowsRedirectsToAlipay() {
    AlipayNotifyActivity activity = launch("o1", "https://wap.example/pay?order=o1").get();
    WebView webView = webView(activity);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // An http tn is expected to be loaded into the WebView rather than opened outside.
    assertEquals("https://wap.example/pay?order=o1", shadowOf(webView).getLastLoadedUrl());

    // An http URL is overridden and loaded in the same view, while the alipays URL is handed to an
    // outside activity and leaves the last loaded URL unchanged.
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://wap.example/next"));
    assertEquals("https://wap.example/next", shadowOf(webView).getLastLoadedUrl());
    assertTrue(client.shouldOverrideUrlLoading(webView, ALIPAY_URL));
    assertEquals(Uri.parse(ALIPAY_URL), shadowOf(activity).getNextStartedActivity().getData());
    assertEquals("https://wap.example/next", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void alipayNotInstalledFails() {
    // Makes startActivity throw ActivityNotFoundException when no activity resolves the intent.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    AlipayNotifyActivity activity = launch("o1", ALIPAY_URL).get();

    // The expected message is a literal here, not BRAMELIO_ERROR_CODE.PE007's text.
    assertEquals(List.of("fail PE007 支付宝 未安装"), results);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pageWithoutRedirectFails() {
    String tn = "https://wap.example/pay?order=o1";
    AlipayNotifyActivity activity = launch("o1", tn).get();
    WebView webView = webView(activity);
    shadowOf(webView).getWebViewClient().onPageFinished(webView, tn);

    // Advancing 399 ms and then 1 ms pins the failure to exactly 400 ms after the page finished
    // without a redirect.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
    assertTrue(results.isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(List.of("fail PE002 支付宝支付链接请求失败"), results);
    assertTrue(activity.isFinishing());
  }

  /** Lets the load timeout (10 s after a page starts) fire, idling the main thread meanwhile. */
  private static void waitPastLoadTimeout() throws InterruptedException {
    // 1100 steps of 10 ms, about 11 s, leave a margin past 10 s, and real sleep is used rather
    // than advancing the looper clock.
    for (int i = 0; i < 1100; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void pageStillLoadingAfterTimeoutFailsOnce() throws InterruptedException {
    AlipayNotifyActivity activity = launch("o1", "https://wap.example/pay?order=o1").get();
    WebView webView = webView(activity);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // Two pages start, the second through an overridden redirect, yet exactly one failure is
    // expected.
    client.onPageStarted(webView, "https://wap.example/pay?order=o1", null);
    client.shouldOverrideUrlLoading(webView, "https://wap.example/next");
    client.onPageStarted(webView, "https://wap.example/next", null);

    waitPastLoadTimeout();
    assertEquals(List.of("fail PE002 " + BRAMELIO_ERROR_CODE.PE002.getErrorMsg()), results);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void loadedPageOrDestroyedActivityReportsNoTimeout() throws InterruptedException {
    AlipayNotifyActivity loaded = launch("o1", "https://wap.example/pay?order=o1").get();
    WebView webView = webView(loaded);
    final Object provider = ReflectionHelpers.getField(webView, "mProvider");
    // The proxy answers getProgress with 100 and passes every other call to the real provider, so
    // this page reads as fully loaded.
    ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {WebViewProvider.class},
      (proxy, method, args) -> "getProgress".equals(method.getName()) ? 100 : method.invoke(provider, args)));
    shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://wap.example/pay?order=o1", null);
    ActivityController<AlipayNotifyActivity> destroyed = launch("o2", "https://wap.example/pay?order=o2");
    WebView destroyedWebView = webView(destroyed.get());
    shadowOf(destroyedWebView).getWebViewClient().onPageStarted(destroyedWebView, "https://wap.example/pay?order=o2", null);
    // Removed here because it is destroyed before the wait and must not be destroyed again in
    // tearDown.
    controllers.remove(destroyed);
    destroyed.pause().stop().destroy();

    waitPastLoadTimeout();
    assertTrue(results.toString(), results.isEmpty());
    // getRunQueue holds runnables posted to a view that is not attached, so an empty queue shows
    // nothing was posted to the destroyed activity's WebView.
    Object postedToDestroyedWebView = ReflectionHelpers.callInstanceMethod(destroyedWebView, "getRunQueue");
    assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(postedToDestroyedWebView, "size"));
  }

  @Test
  public void alipayInForegroundClosesLoading() throws InterruptedException {
    launch("o1", ALIPAY_URL);
    assertTrue(loading().isShowing());
    ActivityManager.RunningTaskInfo alipayTask = new ActivityManager.RunningTaskInfo();
    alipayTask.topActivity = new ComponentName("com.eg.android.AlipayGphone", "com.alipay.Launcher");
    ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    // The shadow ActivityManager now reports this one task, with its top activity in the package
    // set above, from getRunningTasks.
    shadowOf(am).setTasks(List.of(alipayTask));

    // Waits at most about 5 s for the loading box to close.
    for (int i = 0; i < 500 && loading().isShowing(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(loading().isShowing());
  }

  @Test
  public void backIgnoredAndHomeConsumed() {
    AlipayNotifyActivity activity = launch("o1", ALIPAY_URL).get();

    // Back is expected to be ignored, while the home key is reported as handled.
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
  }

  @Test
  public void returnFromAlipayQueriesOnce() throws InterruptedException {
    ActivityController<AlipayNotifyActivity> controller = launch("o1", ALIPAY_URL);
    assertEquals("正在加载支付宝支付...", shadowOf(loading()).getMessage().toString());

    returnFromAlipay(controller);
    // After the return, the loading text is expected to switch to the query message, with exactly
    // one outcome reported.
    assertEquals("正在查询交易结果...", shadowOf(loading()).getMessage().toString());
    assertEquals(1, results.size());

    // Later leave-and-return cycles must not show the loading box again.
    for (int i = 0; i < 2; i++) {
      controller.pause().stop().start().resume();
      assertFalse(loading().isShowing());
    }
  }

  @Test
  public void tradeStatusDecidesMerchantResult() throws InterruptedException {
    // Each row pairs a gateway tradeStatus with the expected outcome: only A001 succeeds, A002
    // gives unknown PE004, and A003, A00H and A00X all give unknown PE009.
    String[][] cases = {
      {"A001", "success"},
      {"A002", "unknown PE004 " + ErrorCode.PE004.getErrorMsg()},
      {"A003", "unknown PE009 " + ErrorCode.PE009.getErrorMsg()},
      {"A00H", "unknown PE009 " + ErrorCode.PE009.getErrorMsg()},
      {"A00X", "unknown PE009 " + ErrorCode.PE009.getErrorMsg()},
    };
    for (String[] c : cases) {
      results.clear();
      // Seeds the cache so the last check can show it was emptied once the outcome was reported.
      MessageCache.getInstance().put("order", c[0]);
      // For the first row the key is app1/order-A001, the same key the server builds from the
      // query's appId and mhtOrderNo.
      gateway.putTradeStatus("app1", "order-" + c[0], c[0]);
      ActivityController<AlipayNotifyActivity> controller = launch("order-" + c[0], ALIPAY_URL);

      returnFromAlipay(controller);
      assertEquals(c[0], List.of(c[1]), results);
      assertFalse(c[0], loading().isShowing());
      assertTrue(c[0], controller.get().isFinishing());
      assertTrue(c[0], MessageCache.getInstance().isEmpty());
    }
  }

  @Test
  public void gatewayErrorFails() throws InterruptedException {
    // No status is stored, so the server replies with errorCode UNPAID and its respMsg, which the
    // merchant is expected to receive unchanged as a failure.
    returnFromAlipay(launch("unpaid-order", ALIPAY_URL));

    assertEquals(List.of("fail UNPAID 订单未支付"), results);
  }

  @Test
  public void unreachableGatewayFailsAsTimeout() throws InterruptedException {
    // With the server stopped the connection fails and the query yields a message with a null
    // mask, so the merchant is expected to get PE002 with a literal timeout text.
    gateway.stop();
    ActivityController<AlipayNotifyActivity> controller = launch("o1", ALIPAY_URL);

    returnFromAlipay(controller);
    assertEquals(List.of("fail PE002 支付宝交易查询超时"), results);
    assertTrue(controller.get().isFinishing());
  }
}
