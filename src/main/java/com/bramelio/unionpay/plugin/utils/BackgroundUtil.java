/*
 * Two ways to ask the system whether the app with a given package is in the foreground.
 */
package com.bramelio.unionpay.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * BackgroundUtil 类描述：判断某个应用是否在前台
 */
public class BackgroundUtil {

  /**
   * 最上层任务的栈顶页面是否属于该应用
   */
  public static boolean getRunningTask(Context context, String packageName) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Asks for at most one task, the most recent one; an empty list or a missing top activity
    // gives false.
    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
    return !tasks.isEmpty() && tasks.get(0).topActivity != null
      && packageName.equals(tasks.get(0).topActivity.getPackageName());
  }

  /**
   * 该应用的进程是否在前台运行
   */
  public static boolean getRunningAppProcesses(Context context, String packageName) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
    if (processes == null) {
      return false;
    }
    // A process counts only if its name equals the package exactly and its importance is exactly
    // IMPORTANCE_FOREGROUND, so a process named like "pkg:remote" never matches.
    for (ActivityManager.RunningAppProcessInfo process : processes) {
      if (packageName.equals(process.processName)
        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return true;
      }
    }
    return false;
  }
}
