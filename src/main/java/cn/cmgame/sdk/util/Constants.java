/*
 * Collects shared values for the SDK: HTTP method and header names, encoding and protocol values,
 * cached device identifiers, date formats, and the network kinds that NetworkHelper reports.
 */
package cn.cmgame.sdk.util;

import java.text.DateFormat;

public class Constants {
   public static final int NO_VALUE = -1;
   public static final int ZERO_VALUE = 0;
   public static final String URL_HOME = "http://games.example/a/?utm=pl3";
   public static final String URL_GAME_CMS = "http://games.example/gamecms/go/sdyxdt";
   public static final String VERSION = "2.0.0.4";
   public static final String TEST_HOST = "10.0.0.172";
   public static final String HTTP_GET = "GET";
   public static final String HTTP_POST = "POST";
   public static final String HTTP_DELETE = "DELETE";
   public static final String HTTP_PUT = "PUT";
   public static final String ENCODING_UTF8 = "UTF-8";
   public static final String HEADER_CONTENT_TYPE = "Content-Type";
   public static final String HEADER_CONTENT_LENGTH = "Content-Length";
   public static final String KEY_HRET = "hRet";
   public static final String APP_ID = "your_app_id";
   public static final String KEY_STATUS = "status";
   public static final String CODE_SUCCESS = "0";
   public static final String PLACEHOLDER = "@@@@@@@@@";
   public static final String PROTOCOL_VERSION = "1.1";
   public static final String PLATFORM_ANDROID = "Android";
   public static final String FORMAT_XML = "XML";
   /**
    * These three fields are non-final statics, so they act as process-wide mutable state that
    * other code reads and writes.
    */
   public static String cachedImei = "";
   public static String cachedImsi = "";
   public static String cachedChannel = "";
   /**
    * DateFormat instances are not synchronized, so sharing these static formats across threads
    * needs external locking.
    */
   public static final DateFormat DATE_FORMAT_DAY = Utils.createDateFormat("yyyy-MM-dd");
   public static final DateFormat DATE_FORMAT_MINUTE = Utils.createDateFormat("yy年M月d日HH:mm");
   public static final DateFormat DATE_FORMAT_SECOND = Utils.createDateFormat("yyyy-MM-dd HH:mm:ss");

   /**
    * NetworkHelper.detectNetwork maps the matching uppercase name strings to these values and
    * leaves NONE when there is no network or the name is unrecognised.
    */
   public static enum NetworkType {
      NONE,
      WIFI,
      CMWAP,
      CMNET,
      UNIWAP,
      UNINET,
      CTWAP,
      CTNET;
   }
}
