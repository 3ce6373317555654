/*
 * Gets the current time in milliseconds from the Date header of HTTP responses, not from the
 * device clock, and returns 0 when no server answers. getCurrentTimeMillis chooses a path by
 * thread. On the main thread it calls forceSyncServerTime, which runs fetchServerTime on a worker
 * and waits up to two seconds; if that fails it starts fetchServerTimeAsync. On any other thread
 * it calls fetchServerTime directly. fetchServerTime tries each source with HEAD and then GET
 * through fetchServerTimeFromUrl and parseHttpDate. Each successful path writes the same value to
 * both volatile cache fields, which peekCachedTimeMillis reads and clearCache zeroes.
 */
package org.telegram.messenger.translate.membership;

import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 网络时间服务
 * 从服务器响应头的Date字段获取时间，不依赖本地系统时间
 */
public abstract class NetworkTimeService {

  private static final String TAG = "NetworkTimeService";

  // 用于获取时间的服务器，按顺序尝试
  private static final String[] TIME_SERVERS = {
    "https://www.baidu.com/",    // 百度
    "https://www.google.com/", // 谷歌
  };
  // 缓存的服务器时间和对应的缓存时间戳
  private static volatile long cachedServerTime = 0;
  /**
   * Every writer sets this to the same value as cachedServerTime. Both fields therefore hold the
   * server time as it was at the last successful fetch, and neither moves forward as time passes.
   */
  private static volatile long cacheTimestamp = 0;
  /**
   * 获取缓存的服务器时间（不触发网络请求）
   */
  public static long peekCachedTimeMillis() {
    // Returns the stored value as it is, without adding the time elapsed since the fetch. A
    // cleared or never-filled cache gives 0, so callers must read 0 as "unknown".
    if (cachedServerTime > 0) {
      return cachedServerTime;
    }
    return 0; // 缓存无效则返回0
  }
  /**
   * 获取当前时间（毫秒）
   * 只从服务器时间获取，防止本地时间被篡改
   * @return 服务器时间，如果无法获取则返回0
   */
  public static long getCurrentTimeMillis() {
    // 判断当前线程是否为主线程
    boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();

    // The main thread blocks here for at most about two seconds. forceSyncServerTime already
    // writes the cache on success. On failure a background fetch is started so a later call or
    // peek may find a value, and 0 is returned at once.
    if (isMainThread) {
      // 主线程：同步获取服务器时间（带短超时）
      boolean success = forceSyncServerTime(2000); // 2秒超时
      if (success && cachedServerTime > 0) {
        return cachedServerTime;
      } else {
        // 同步获取失败，触发异步获取，但仍返回0
        fetchServerTimeAsync();
        // 主线程不能阻塞，返回0，后续调用会使用缓存
        return 0;
      }
    } else {
      // 子线程：同步获取服务器时间
      long serverTime = fetchServerTime();
      // This branch blocks for the whole network attempt: up to two requests per source, each with
      // its own 5 s connect and 5 s read timeouts.
      if (serverTime > 0) {
        // 如果缓存存在，检查新时间与上次缓存的间隔
        if (cachedServerTime > 0 && cacheTimestamp > 0) {
          long timeSinceLastCache = serverTime - cacheTimestamp;
          if (timeSinceLastCache < 0 || timeSinceLastCache >= 60 * 1000) {
            // 间隔为负或超过60秒，仍以本次服务器时间更新缓存
            cachedServerTime = serverTime;
            cacheTimestamp = serverTime;
          } else {
            // 正常情况，更新缓存
            cachedServerTime = serverTime;
            cacheTimestamp = serverTime;
          }
        } else {
          // 第一次获取，直接缓存
          cachedServerTime = serverTime;
          cacheTimestamp = serverTime;
        }
        // 返回获取到的服务器时间
        return serverTime;
      }
      // 如果网络获取失败，拒绝使用缓存（因为无法验证缓存是否可信）
      if (cachedServerTime > 0 && cacheTimestamp > 0) {
        Log.w(TAG, "Server time unavailable, rejecting stale cache for safety");
      }
      // 无法获取服务器时间，返回0（不使用本地时间，防止被篡改）
      Log.w(TAG, "Unable to fetch server time, returning 0");
      return 0;
    }
  }

  /**
   * 从服务器获取时间（同步）
   * 通过HTTP HEAD或GET请求获取Date响应头，永远不使用本地系统时间
   * 依次尝试其他可用服务器
   * @return 服务器时间，如果所有服务器都不可用则返回0
   */
  private static long fetchServerTime() {
    // 尝试所有可用服务器
    for (String serverUrl : System.getProperty("lingo.time.sources", String.join(",", TIME_SERVERS)).split(",")) {
      // 优先尝试HTTP HEAD请求
      Long serverTime = fetchServerTimeFromUrl(serverUrl, true);
      // Sources come from the lingo.time.sources system property when it is set, otherwise from
      // TIME_SERVERS joined with commas. The first URL whose response yields a parsed date wins,
      // so list order sets priority.
      if (serverTime != null) {
        return serverTime;
      }
      
      // HEAD请求失败，尝试GET请求（某些服务器可能不支持HEAD）
      serverTime = fetchServerTimeFromUrl(serverUrl, false);
      if (serverTime != null) {
        return serverTime;
      }
    }
    
    // 所有服务器都不可用，返回0
    return 0;
  }
  
  /**
   * 从指定URL获取服务器时间
   * @param urlString 服务器URL
   * @param useHead 是否使用HEAD请求（true使用HEAD，false使用GET）
   * @return 服务器时间，如果获取失败则返回null
   */
  private static Long fetchServerTimeFromUrl(String urlString, boolean useHead) {
    // Stays null if URL creation or openConnection throws, so the finally block only disconnects a
    // connection that was actually opened.
    HttpURLConnection connection = null;
    try {
      // 使用HTTP/HTTPS连接获取服务器时间（从响应头获取Date）
      URL url = new URL(urlString);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setInstanceFollowRedirects(true); // 自动跟随重定向
      
      // 根据参数选择请求方法
      connection.setRequestMethod(useHead ? "HEAD" : "GET");
      connection.connect();
      
      // 检查响应码（200-399都认为是成功）
      int responseCode = connection.getResponseCode();
      // Only 2xx and 3xx responses are read. A 4xx or 5xx, a missing Date header, or a header
      // parseHttpDate cannot read all give null, and the caller moves on to the next request.
      if (responseCode >= 200 && responseCode < 400) {
        // 从响应头获取服务器时间
        String dateHeader = connection.getHeaderField("Date");
        if (dateHeader != null && !dateHeader.isEmpty()) {
          // 解析HTTP日期格式（如：Mon, 15 Jan 2024 10:30:00 GMT）
          Long serverTime = parseHttpDate(dateHeader);
          return serverTime;
        }
      }
      return null;
    } catch (IOException e) {
      Log.e(TAG, "Failed to fetch server time via " + (useHead ? "HEAD" : "GET"), e);
      return null;
    } catch (Exception e) {
      // Catches failures other than I/O, such as the cast above failing for a URL that does not
      // open an HttpURLConnection.
      Log.e(TAG, "Failed to parse server time", e);
      return null;
    } finally {
      if (connection != null) {
        // Runs on every path, including returns and caught exceptions.
        connection.disconnect();
      }
    }
  }
  
  /**
   * 解析HTTP日期格式
   * @param dateString HTTP日期字符串（如：Mon, 15 Jan 2024 10:30:00 GMT）
   * @return 毫秒时间戳，解析失败返回null
   */
  private static Long parseHttpDate(String dateString) {
    // 常见的HTTP日期格式
    String[] formats = {
      "EEE, dd MMM yyyy HH:mm:ss zzz",           // 标准格式：Mon, 15 Jan 2024 10:30:00 GMT
      "EEE, dd MMM yyyy HH:mm:ss 'GMT'",        // GMT格式
      "dd MMM yyyy HH:mm:ss zzz"                 // 无星期格式
    };
    
    // Patterns are tried in order, and the first one that parses wins. A new formatter is built
    // for each attempt, so none is shared between the threads that call this.
    for (String format : formats) {
      try {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        // Locale.US lets English day and month names parse whatever the device locale is. The GMT
        // zone applies to the pattern whose zone is a quoted literal and so carries no zone of its
        // own.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT")); // HTTP日期通常是GMT时间
        java.util.Date date = sdf.parse(dateString);
        if (date != null) {
          // 返回毫秒时间戳
          return date.getTime();
        }
      } catch (ParseException e) {
        // 尝试下一个格式
        continue;
      }
    }
    
    // Reached only when every pattern throws ParseException.
    return null;
  }

  /**
   * 异步获取服务器时间（不阻塞调用线程）
   */
  private static void fetchServerTimeAsync() {
    // Each call starts its own thread. The result reaches callers only through the cache fields.
    new Thread(() -> {
      try {
        long serverTime = fetchServerTime();
        if (serverTime > 0) {
          cachedServerTime = serverTime;
          cacheTimestamp = serverTime;
        }
      } catch (Throwable e) {
        Log.e(TAG, "Async server time fetch failed", e);
      }
    }, "NetworkTimeService-Async").start();
  }

  /**
   * 清除时间缓存，强制下次重新获取服务器时间
   */
  public static void clearCache() {
    // After this, peekCachedTimeMillis returns 0 until the next successful fetch.
    cachedServerTime = 0;
    cacheTimestamp = 0;
  }

  /**
   * 在后台线程获取服务器时间，并等待其完成（最多等待指定超时）
   * @param timeoutMs 超时时间（毫秒）
   * @return true 如果获取成功，false 如果超时或失败
   */
  public static boolean forceSyncServerTime(long timeoutMs) {
    // The latch and the one-element array pass the worker's result to the waiting thread.
    // countDown sits in finally so the wait also ends early when the fetch throws.
    final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
    final long[] result = new long[1];

    // 在后台线程执行网络请求
    new Thread(() -> {
      try {
        long serverTime = fetchServerTime();
        if (serverTime > 0) {
          result[0] = serverTime;
        }
      } catch (Throwable e) {
        Log.e(TAG, "forceSyncServerTime error", e);
      } finally {
        latch.countDown();
      }
    }, "NetworkTimeService-ForceSync").start();

    try {
      // On timeout the worker keeps running, but its result is never read here and the cache is
      // not updated by this call.
      boolean completed = latch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
      if (completed) {
        // 更新缓存
        if (result[0] > 0) {
          cachedServerTime = result[0];
          cacheTimestamp = result[0];
          return true;
        }
      } else {
        Log.w(TAG, "forceSyncServerTime timeout");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag that await cleared, so callers further up can still see it.
      Thread.currentThread().interrupt();
      Log.e(TAG, "forceSyncServerTime interrupted", e);
    }

    // False covers a timeout, an interrupt, and a fetch that returned 0.
    return false;
  }
}
