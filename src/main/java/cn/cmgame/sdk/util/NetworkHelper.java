/*
 * Detects the active network and the screen metrics, and keeps the results in static fields shared
 * by all instances. detectNetwork gets an uppercase name through resolveNetworkName and
 * resolveNetworkType, then maps that name to a NetworkType and to the wifi and proxy flags. A
 * constructor must run first because it stores the static appContext. initialize then clears the
 * checking flag and measures the screen.
 */
package cn.cmgame.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.sdk.network.NetworkChangeReceiver;
import cn.cmgame.sdk.util.Constants.NetworkType;

public class NetworkHelper {
   protected Activity activity;
   protected boolean checking = false;
   protected static boolean wifiConnected = false;
   protected static boolean proxyEnabled = false;
   protected NetworkChangeReceiver networkReceiver;
   private int screenWidth;
   private int screenHeight;
   protected static NetworkType networkType = NetworkType.NONE;
   /**
    * This field is static, so each constructor overwrites the context seen by every instance and
    * by the static getters.
    */
   protected static Context appContext;
   protected static Handler handler;
   protected static float screenDensity = 1.0F;

   public NetworkHelper(Activity activity) {
      this.activity = activity;
      appContext = activity.getApplicationContext();
   }

   public NetworkHelper(Context context) {
      appContext = context;
   }

   public void initialize() {
      this.setChecking(false);
      this.updateScreenMetrics();
   }

   public void updateScreenMetrics() {
      DisplayMetrics metrics = new DisplayMetrics();
      Display display = ((WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      display.getMetrics(metrics);
      this.screenWidth = display.getWidth();
      this.screenHeight = display.getHeight();
      Utils.debug("GameBillling", "Screen_Size=" + this.screenWidth + "_" + this.screenHeight);
      // Density is measured relative to 240 dpi. At 320 dpi it is about 1.33, which is above 1 and
      // trims 50 pixels from the stored height; at 160 dpi it is about 0.67 and the height is
      // kept.
      float density = metrics.densityDpi / 240.0F;
      if (density > 1.0F) {
         this.screenHeight -= 50;
      }

      // This reduction runs after the height check, so a 240 dpi tablet keeps its full height and
      // ends with density 1.0 * 0.7 = 0.7.
      if (Utils.isTablet() && 240 == metrics.densityDpi) {
         density = (float) (density * 0.7);
      }

      setScreenDensity(density);
   }

   /**
    * Once a detection succeeds, checking stays true and later calls return true without rereading
    * the network, until setChecking(false) or initialize resets the flag.
    */
   public synchronized boolean detectNetwork() {
      if (appContext == null) {
         return false;
      } else if (this.isChecking()) {
         return true;
      } else {
         // The shared type and both flags are reset first, so a failed detection leaves NONE with
         // wifi and proxy both off.
         setNetworkType(NetworkType.NONE);
         NetworkType networkType = NetworkType.NONE;
         proxyEnabled = false;
         wifiConnected = false;
         String type = this.getNetworkTypeName();
         // An empty name means there is no active network, because getNetworkTypeName turns a null
         // result into "".
         if ("".equals(type)) {
            this.setChecking(false);
            return false;
         } else {
            if ("WIFI".equals(type)) {
               networkType = NetworkType.WIFI;
               wifiConnected = true;
            } else if ("CMWAP".equals(type)) {
               networkType = NetworkType.CMWAP;
               // Only CMWAP turns the proxy flag on; every other name leaves it false.
               proxyEnabled = true;
            } else if ("CMNET".equals(type)) {
               networkType = NetworkType.CMNET;
               proxyEnabled = false;
            } else if ("UNIWAP".equals(type)) {
               networkType = NetworkType.UNIWAP;
               proxyEnabled = false;
            } else if ("UNINET".equals(type)) {
               networkType = NetworkType.UNINET;
               proxyEnabled = false;
            } else if ("CTWAP".equals(type)) {
               networkType = NetworkType.CTWAP;
               proxyEnabled = false;
            } else if ("CTNET".equals(type)) {
               networkType = NetworkType.CTNET;
               proxyEnabled = false;
            }

            // A non-empty name that matches no branch, such as the uppercased type name returned
            // when there is no extra info, still counts as success but stores NONE.
            setNetworkType(networkType);
            this.setChecking(true);
            return true;
         }
      }
   }

   public String getNetworkTypeName() {
      return this.valueOrDefault(this.resolveNetworkName(appContext), "");
   }

   public String valueOrDefault(Object value, String defaultValue) {
      if (value == null) {
         return defaultValue;
      } else {
         String result = value.toString();
         return result == null ? defaultValue : result;
      }
   }

   public String resolveNetworkType(NetworkInfo networkInfo) {
      // Wifi is recognised by connection type. Other connections are classified by substrings of
      // their uppercased extra info.
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
         return "WIFI";
      } else {
         String extraInfo = networkInfo.getExtraInfo();
         if (extraInfo == null) {
            return networkInfo.getTypeName().toUpperCase();
         } else {
            String netTypeUpper = extraInfo.toUpperCase();
            // Each NET name is tested before its WAP partner, so text containing both resolves to
            // the NET name. Text matching none is returned uppercased as it is.
            if (netTypeUpper.contains("CMNET")) {
               return "CMNET";
            } else if (netTypeUpper.contains("CMWAP")) {
               return "CMWAP";
            } else if (netTypeUpper.contains("UNINET")) {
               return "UNINET";
            } else if (netTypeUpper.contains("UNIWAP")) {
               return "UNIWAP";
            } else if (netTypeUpper.contains("CTNET")) {
               return "CTNET";
            } else {
               return netTypeUpper.contains("CTWAP") ? "CTWAP" : netTypeUpper;
            }
         }
      }
   }

   public String resolveNetworkName(Context ctx) {
      NetworkInfo networkInfo = getActiveNetworkInfo(ctx);
      if (networkInfo == null) {
         return null;
      } else {
         return this.resolveNetworkType(networkInfo);
      }
   }

   /**
    * getActiveNetworkInfo returns null when no network is active, and resolveNetworkName passes
    * that up as null.
    */
   public static NetworkInfo getActiveNetworkInfo(Context ctx) {
      ConnectivityManager connectivity = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      return connectivity.getActiveNetworkInfo();
   }

   public static void setWifiConnected(boolean connected) {
      wifiConnected = connected;
   }

   public static boolean isWifiConnected() {
      return wifiConnected;
   }

   public static boolean isProxyEnabled() {
      return proxyEnabled;
   }

   public static void setProxyEnabled(boolean proxyEnabled) {
      NetworkHelper.proxyEnabled = proxyEnabled;
   }

   public void setChecking(boolean checking) {
      this.checking = checking;
   }

   public boolean isChecking() {
      return this.checking;
   }

   public static void setNetworkType(NetworkType networkType) {
      NetworkHelper.networkType = networkType;
   }

   public static NetworkType getNetworkType() {
      return networkType;
   }

   public static Context getContext() {
      return appContext;
   }

   public static void setContext(Context context) {
      appContext = context;
   }

   public static void setHandler(Handler handler) {
      NetworkHelper.handler = handler;
   }

   public static Handler getHandler() {
      return handler;
   }

   public NetworkChangeReceiver getNetworkReceiver() {
      return this.networkReceiver;
   }

   public static float getScreenDensity() {
      return screenDensity;
   }

   /**
    * Stores the value in BillingApi.screenDensity rather than in this class's field.
    */
   public static void setScreenDensity(float density) {
      BillingApi.screenDensity = density;
   }

   public int getScreenWidth() {
      return this.screenWidth;
   }

   public int getScreenHeight() {
      return this.screenHeight;
   }
}
