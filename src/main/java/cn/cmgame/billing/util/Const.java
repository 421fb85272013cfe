/*
 * Collects the billing constants: channel kinds as ints, result, return and status codes as
 * strings, retry limits and timeout, service endpoints, names of configuration files, and cache
 * key prefixes and suffixes. Because the class extends Constants, callers reach the inherited
 * constants through this class as well. cachedChannelId is the only member that is not final: a
 * static string shared by every caller, which any class can overwrite.
 */
package cn.cmgame.billing.util;

import cn.cmgame.sdk.util.Constants;

public class Const extends Constants {

	public static enum DiscountType {
		NONE, DISCOUNT, PROMOTION, DIS_PRO
	}

	public static final class BillingType {
		/**
		 * These are int codes, compared with ==, unlike the string codes in the classes below.
		 */
		public static final int SMS = 0;
		public static final int CMWAP = 1;
		public static final int INTERNET = 2;
	}

	public static final class BillingResult {
		/**
		 * Results are strings, so they must be compared with equals rather than ==.
		 */
		public static final String NONE = "0";
		public static final String SUCCESS = "1";
		public static final String FAILED = "2";
		public static final String CANCELLED = "3";
	}

	public static final class ResultCode {
		public static final int NONE = 0;
		public static final int PARTIAL = 1;
		public static final int RETRY = 2;
		public static final int FAIL = 3;
	}

	public static final class ReturnCodes {
		/**
		 * Kept as strings so that "000" stays distinct from a plain "0" and its leading zeros
		 * survive.
		 */
		public static final String CODE_OK = "000";
		public static final String CODE_LIMIT = "201002";
		public static final String CODE_NO_RIGHT = "201004";
		public static final String CODE_ALREADY_ORDERED = "201005";
		public static final String CODE_REFUSED = "201006";
		public static final String CODE_ERROR = "200080";
	}

	public static final class StatusCodes {
		public static final String ONE = "1";
		public static final String TWO = "2";
		public static final String THREE = "3";
	}

	public static final class FlagCodes {
		public static final String ONE = "1";
		public static final String TWO = "2";
	}

	/**
	 * Both caps are 3 attempts.
	 */
	public static final int RETRY_LIMIT = 3;

	public static final int SEND_RETRY_LIMIT = 3;

	/**
	 * 20000 ms is 20 seconds.
	 */
	public static final int TIMEOUT_MILLIS = 20000;

	/**
	 * CHARGING_CODE_URL sits under this base path.
	 */
	public static final String BASE_URL = "http://billing.example/egsb/";

	public static final String CHARGING_CODE_URL = "http://billing.example/egsb/SMSCharging/sendChargingCode";

	public static final String EGUC_URL = "http://portal.example/eguc";

	/**
	 * Ends in "random=" so that callers append a value to complete the query.
	 */
	public static final String GAME_LOG_URL = "http://gamelog.example/charging/log/accessGameLog?random="; // 应用日志接口URL

	public static final String AD_URL = "http://portal.example/a/?dotype=ad3wj"; // 广告接口URL

	/**
	 * This is negative, so it cannot clash with the 0 to 3 codes in BillingType and ResultCode.
	 */
	public static final int RESULT_NO_CHANGE = -3;
	/**
	 * Mutable and static: one value for the whole process, starting as an empty string.
	 */
	public static String cachedChannelId = "";

	public static final String DATA_FLAG_PREFIX = "cmgc_data_flag_"; // 缓存key值前缀
	public static final String STARTING_FLAG_PREFIX = "starting_flag_";
	public static final String GAME_DATA_NAME = "game_data";

	public static final String COUNTER_FLAG_PREFIX = "counter_flag_"; // 计数器缓存key值前缀
	public static final String RO_FLAG_PREFIX = "ro_flag_";

	public static final String CHARGE_XML = "Charge.xml"; // 计费点配置文件
	public static final String CHARGE_CMGC_XML = "ChargeCMGC.xml"; // 计费点配置文件
	public static final String CONFIG_XML = "Config.xml"; // 配置信息文件
	public static final String CONSUME_CODE_INFO_XML = "ConsumeCodeInfo.xml"; // 计费订单信息文件

	/**
	 * Unlike the plain file names above, this one includes a directory.
	 */
	public static final String CONFIG_EXTEND_PATH = "CMGC/ConfigExtend.xml"; // 配置信息扩展文件

	public static final String CONSUME_CODE_LIST_KEY = "consumercodelist"; // 计费订单列表的缓存key值

	public static final String VALUE_ONE = "1";
	public static final String VALUE_TWO = "2";
	public static final String ZERO_CODE = "000000000000";
	public static final String CODE_03 = "03";

	public static final String DEFAULT_CHANNEL = "GH_DEFAULT"; // 默认渠道
	public static final String APP_ID2 = "YOUR_APP_ID";
	public static final String TEST_DEVICE_MODEL = "HTC_Desire";
	public static final String SECRET_TAG = "YOUR_SIGN_SECRET";
	public static final String PAY_CODE_27 = "27";
	public static final String PAY_CODE_28 = "28";
	public static final String PAY_CODE_30 = "30";
	public static final String PACKAGE_NAME = "cn.emagsoftware.gamehall"; // 灰机应用的包名
	public static final String APP_NAME = "GameHall"; // 灰机应用的应用名
	public static final String APK_FILE_NAME = "GH.apk"; // 灰机应用安装的APK名字
	public static final String APK_DATA_PATH = "CMGC/GH.data";
	public static final String SP_CODE = "500230544000";
	public static final String SERVICE_CODE = "10650000";
	public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	public static final String PATH_SUFFIX = "_PATH"; // 路径key值后缀
	public static final String MILLIS_SUFFIX = "MILLIS"; // 时间key值后缀
	public static final String GAME_IDS_KEY = "game_ids"; // 灰机上应用缓存key值
	public static final String LAST_TIME_KEY = "LAST_TIME"; // 最后一次访问该应用时间key值
	public static final String LAST_ACCOUNT_KEY = "last_logged_in_account"; // 最后一次登录的用户key值
	public static final String REMEMBER_ACCOUNT_KEY = "is_remember_account"; // 保存最后一次登录的用户标志key值
	public static final String TOKEN_SUFFIX = "_TOKEN"; // token key值后缀
	public static final String IMSI_SUFFIX = "_IMSI"; // imsi key值后缀

	/**
	 * Holds the same string values as StatusCodes.
	 */
	public static final class StatusFlags {
		public static final String ONE = "1";

		public static final String TWO = "2";

		public static final String THREE = "3";
	}

}
