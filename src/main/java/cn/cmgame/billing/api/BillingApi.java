/*
 * Holds one billing session per game activity, plus the process-wide state around it. initialize
 * builds the session: it reads the product list and Config.xml from assets, reads the IMSI,
 * registers a network receiver and starts fetching the recommended games, then publishes itself
 * through getSession. Static fields keep callbacks, flags and order bookkeeping for the whole
 * process, while the instance keeps products, settings, the login result and discount state. Every
 * server call goes through request, which fetches a url made by buildUrl on a new thread, parses
 * the XML answer with parse and posts the outcome to the main thread. Persistent values live in
 * one SharedPreferences file.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import cn.cmgame.billing.data.ProductInfo;
import cn.cmgame.billing.discount.DiscountInfo;
import cn.cmgame.billing.model.GameInfo;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.ImageCache;
import cn.cmgame.billing.util.OrderInfo;
import cn.cmgame.sdk.accessor.StringAccessor;
import cn.cmgame.sdk.binder.ChildBinder;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.network.NetworkChangeReceiver;
import cn.cmgame.sdk.record.BaseRecord;
import cn.cmgame.sdk.record.NodeType;
import cn.cmgame.sdk.record.RecordList;
import cn.cmgame.sdk.response.StatusResponse;
import cn.cmgame.sdk.util.CipherUtils;
import cn.cmgame.sdk.util.Constants;
import cn.cmgame.sdk.util.CryptoUtils;
import cn.cmgame.sdk.util.NetworkHelper;
import cn.cmgame.sdk.util.ParamKeys;
import cn.cmgame.sdk.util.ResourceUtils;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlResourceParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

/**
 * The billing session of the game's activity, created by GameInterface.initializeApp: the
 * game's products and settings, the device's channel, the member and discount state, the game
 * icons, and the requests to the platform server.
 */
public class BillingApi extends NetworkHelper {
	private static final String TAG = "BillingApi";

	/**
	 * The latest session, replaced by each initialize; static helpers such as isSimpleMode treat
	 * null as not yet initialized.
	 */
	private static BillingApi session;
	private static GameInterface.BillingCallback billingCallback;
	private static GameInterface.ILoginCallback loginListener;
	private static boolean smsFirst;
	private static boolean musicOn;
	private static String extraArguments;
	/**
	 * Keys of operations in flight; this set is only touched inside the synchronized isProcessing
	 * and clearProcessing.
	 */
	private static final Set<String> processing = new HashSet<String>();
	/**
	 * Order bookkeeping kept in memory for the life of the process; isOrdered only asks whether
	 * finishedOrders has any entry.
	 */
	private static final Map<String, String> billingStatus = new HashMap<String, String>();
	private static final List<String> orderRecords = new ArrayList<String>();
	private static final Set<String> finishedOrders = new HashSet<String>();

	/**
	 * Filled by initialize from the consume-code XML, in file order; it stays empty when that file
	 * cannot be read.
	 */
	private List<ProductInfo> products = new ArrayList<ProductInfo>();
	/**
	 * initialize replaces this default with the parsed Config.xml; if reading fails the default
	 * stays, and its server url is null.
	 */
	private AppInfo appInfo = new AppInfo();
	private ChannelInfo channelInfo;
	private Notice notice;
	/**
	 * A successful login replaces this, so until then it holds no user id or session id.
	 */
	private OrderInfo orderInfo = new OrderInfo();
	private AccountStore accountStore = new AccountStore();
	private DiscountConfig discountConfig = new DiscountConfig();
	private DiscountInfo discountInfo;
	/**
	 * Stays NONE until a caller sets another type.
	 */
	private Const.DiscountType discountType = Const.DiscountType.NONE;
	private ImageCache gameStore;
	private int purchaseState;

	/**
	 * The channel of this device: its IMSI, the SMS port and the platform server's address.
	 */
	public static class ChannelInfo {
		private final String imsi;
		private final String serverUrl;
		private String productCode;

		ChannelInfo(String imsi, String serverUrl) {
			this.imsi = imsi;
			this.serverUrl = serverUrl;
		}

		public String getImsi() {
			return imsi;
		}

		/**
		 * Always returns the one service code, whatever the channel.
		 */
		public String getSmsPort() {
			return Const.SERVICE_CODE;
		}

		public String getServerUrl() {
			return serverUrl;
		}

		public void setProductCode(String productCode) {
			this.productCode = productCode;
		}
	}

	/**
	 * The billing notices shown under a payment: the game's name, its provider and its service
	 * number. A null one is not shown.
	 */
	public static class Notice {
		private final String noticeFirst, noticeSecond, noticeThird;

		Notice(String first, String second, String third) {
			noticeFirst = first;
			noticeSecond = second;
			noticeThird = third;
		}

		public String getNoticeFirst() {
			return noticeFirst;
		}

		public String getNoticeSecond() {
			return noticeSecond;
		}

		public String getNoticeThird() {
			return noticeThird;
		}
	}

	/**
	 * The game's settings, read from assets Config.xml.
	 */
	public static class AppInfo extends BaseRecord {
		private String serverUrl;
		private String partnerName;
		private boolean simpleMode;
		private boolean moreGameHidden;
		private PackageInfo memberPackage;

		public String getPartnerName() {
			return partnerName;
		}

		/**
		 * Maps the config root tag to this class. The strings given to bindFields are this class's
		 * field names, so renaming a field means changing its string too. The ChildBinder stores a
		 * memberpackage child element in memberPackage.
		 */
		public static NodeType buildDescriptor() {
			NodeType nt = new NodeType(AppInfo.class, "config");
			StringAccessor.bindFields(nt, "serverUrl", "partnerName", "simpleMode", "moreGameHidden");
			nt.getBinders().put("memberpackage", new ChildBinder(PackageInfo.class) {
				@Override
				public void setChild(BaseRecord inst, BaseRecord child) {
					((AppInfo) inst).memberPackage = (PackageInfo) child;
				}
			});
			return nt;
		}
	}

	/**
	 * The member package offered on the billing dialog's second tab.
	 */
	public static class PackageInfo extends BaseRecord {
		private String packageName;
		private String price;
		private String description;
		private String itemCode;

		public String getPackageName() {
			return packageName;
		}

		public String getPrice() {
			return price;
		}

		public String getDescription() {
			return description;
		}

		public String getItemCode() {
			return itemCode;
		}

		/**
		 * Uses the same tag that AppInfo's binder listens for, so a memberpackage element inside
		 * config becomes this record.
		 */
		public static NodeType buildDescriptor() {
			NodeType nt = new NodeType(PackageInfo.class, "memberpackage");
			StringAccessor.bindFields(nt, "packageName", "price", "description", "itemCode");
			return nt;
		}
	}

	/**
	 * Whether the player has joined the discount ("1") or not ("0").
	 */
	public static class DiscountConfig {
		/**
		 * Starts at "0", not joined, until a caller sets it.
		 */
		private String discountFlag = "0";

		public String getDiscountFlag() {
			return discountFlag;
		}

		public void setDiscountFlag(String discountFlag) {
			this.discountFlag = discountFlag;
		}
	}

	/**
	 * The player's platform account: the login, and the remembered account.
	 */
	public class AccountStore {

		/**
		 * Signs in at the server. On success the order info holds the user id and session id, and
		 * a remembered account is saved. The login listener hears of each outcome.
		 */
		public void login(final String name, String password, final ResultCallback cb) {
			// Account and password are sent as query parameters; buildUrl leaves out any that is
			// null.
			String url = buildUrl(channelInfo.getServerUrl() + "login", ParamKeys.ACCOUNT, name, ParamKeys.PASSWORD, password);
			request(url, true, new ResultCallback() {
				@Override
				public void onSuccess(Object result) {
					// Only an OrderInfo answer counts as a login. Any other record, e.g. a
					// StatusResponse, goes to onFailure with its message, so on failure the
					// listener and cb both hear of it.
					if (result instanceof OrderInfo) {
						orderInfo = (OrderInfo) result;
						// The account is saved only when the stored flag is exactly "true"; a null
						// flag saves nothing.
						if ("true".equals(getRememberFlag())) {
							prefs().edit().putString(Const.LAST_ACCOUNT_KEY, name).commit();
						}
						if (loginListener != null) {
							// On success the listener's second argument is the account name; on
							// failure it is the error message.
							loginListener.onResult(BillingResult.SUCCESS, name, orderInfo);
						}
						cb.onSuccess(orderInfo);
					} else {
						onFailure(result instanceof StatusResponse ? ((StatusResponse) result).getMessage() : String.valueOf(result));
					}
				}

				@Override
				public void onFailure(String message) {
					if (loginListener != null) {
						loginListener.onResult(BillingResult.FAILED, message, null);
					}
					cb.onFailure(message);
				}
			});
		}

		public void saveRemember(String flag) {
			prefs().edit().putString(Const.REMEMBER_ACCOUNT_KEY, flag).commit();
		}

		public String getRememberFlag() {
			return prefs().getString(Const.REMEMBER_ACCOUNT_KEY, null);
		}

		public String getSavedAccount() {
			return prefs().getString(Const.LAST_ACCOUNT_KEY, null);
		}

		/**
		 * Removes only the saved account; the remember flag stays.
		 */
		public void clearAccount() {
			prefs().edit().remove(Const.LAST_ACCOUNT_KEY).commit();
		}
	}

	public BillingApi(Activity activity) {
		super(activity);
	}

	/**
	 * Creates the session for the game's activity. gameName, provider and serviceTel are the
	 * three billing notices.
	 */
	public static void initialize(Activity activity, String gameName, String provider, String serviceTel) {
		// ResourceUtils is set up first because request's failure path reads its message through
		// it.
		ResourceUtils.init(activity);
		// The main-looper handler that request posts its answers to.
		setHandler(new Handler(Looper.getMainLooper()));
		BillingApi api = new BillingApi(activity);
		api.initialize();
		api.detectNetwork();
		api.networkReceiver = new NetworkChangeReceiver(api);
		appContext.registerReceiver(api.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		api.notice = new Notice(gameName, provider, serviceTel);
		// Both files share one try: if the product list fails, Config.xml is not read, and any
		// products added before the error stay.
		try {
			RecordList list = (RecordList) parse(activity.getAssets().open(Const.CONSUME_CODE_INFO_XML));
			for (BaseRecord record : list.getItems()) {
				api.products.add((ProductInfo) record);
			}
			api.appInfo = (AppInfo) parse(activity.getAssets().open(Const.CONFIG_XML));
		} catch (Exception e) {
			Utils.logError(TAG, "Cannot read the game's billing files: " + e);
		}
		// Built after Config.xml so it takes that file's server url, which is null when the file
		// could not be read.
		api.channelInfo = new ChannelInfo(readImsi(activity), api.appInfo.serverUrl);
		// The image cache has to exist before loadGameIcons starts, because its thread saves icons
		// into it.
		api.gameStore = new ImageCache(activity);
		// From here on getSession returns this session, before the icon thread has started.
		session = api;
		api.loadGameIcons();
	}

	private static String readImsi(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Null when the device reports no subscriber id.
			return tm.getSubscriberId();
		} catch (SecurityException e) {
			Utils.logError(TAG, "No permission to read the IMSI");
			return null;
		}
	}

	/**
	 * Fetches the recommended games and keeps their icons in the game store and their ids,
	 * "_"-joined, under game_ids. A game whose icon fails is listed without one.
	 */
	private void loadGameIcons() {
		// With no server url nothing is fetched, and game_ids keeps its old value.
		if (TextUtils.isEmpty(channelInfo.getServerUrl())) {
			return;
		}
		final String url = buildUrl(channelInfo.getServerUrl() + "games", ParamKeys.CHANNEL_ID, Const.DEFAULT_CHANNEL);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This thread calls fetch and parse directly rather than request, so nothing
					// is posted to the main thread.
					RecordList list = (RecordList) parse(new ByteArrayInputStream(fetch(url)));
					StringBuilder ids = new StringBuilder();
					for (BaseRecord record : list.getItems()) {
						GameInfo game = (GameInfo) record;
						try {
							byte[] data = fetch(game.getIcon());
							Bitmap icon = BitmapFactory.decodeByteArray(data, 0, data.length);
							// decodeByteArray returns null for bytes that are not an image; such a
							// game gets no icon but keeps its id in the list.
							if (icon != null) {
								gameStore.saveBitmap(icon, game.getId());
							}
						} catch (Exception e) {
							Utils.logError(TAG, "Cannot load the icon of game " + game.getId() + ": " + e);
						}
						// The "_" goes only between entries: games 3 and 7 give "3_7".
						ids.append(ids.length() > 0 ? "_" : "").append(game.getId());
					}
					// Written only after the whole list has been walked; a failed list request
					// leaves the stored ids untouched.
					prefs().edit().putString(Const.GAME_IDS_KEY, ids.toString()).commit();
				} catch (Exception e) {
					Utils.logError(TAG, "Cannot load the recommended games: " + e);
				}
			}
		}).start();
	}

	public static BillingApi getSession() {
		return session;
	}

	public Activity getActivity() {
		return activity;
	}

	public List<ProductInfo> getProducts() {
		return products;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public PackageInfo getPackageInfo() {
		return appInfo.memberPackage;
	}

	public ChannelInfo getChannelInfo() {
		return channelInfo;
	}

	public Notice getNotice() {
		return notice;
	}

	public OrderInfo getOrderInfo() {
		return orderInfo;
	}

	public AccountStore getAccountStore() {
		return accountStore;
	}

	public DiscountConfig getDiscountConfig() {
		return discountConfig;
	}

	public DiscountInfo getDiscountInfo() {
		return discountInfo;
	}

	public void setDiscountInfo(DiscountInfo discountInfo) {
		this.discountInfo = discountInfo;
	}

	public Const.DiscountType getDiscountType() {
		return discountType;
	}

	public void setDiscountType(Const.DiscountType discountType) {
		this.discountType = discountType;
	}

	public ImageCache getGameStore() {
		return gameStore;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public void setPurchaseState(int purchaseState) {
		this.purchaseState = purchaseState;
	}

	/**
	 * Whether the logged-in account was a member of the package when it logged in.
	 */
	public boolean isMember() {
		// Reads the current orderInfo, so before any login it asks the initial, empty OrderInfo.
		return orderInfo.isMember();
	}

	/**
	 * Asks the server for the discount on a product; the callback gets a DiscountInfo.
	 */
	public void queryDiscount(String code, final ResultCallback cb) {
		request(buildUrl(channelInfo.getServerUrl() + "discount", ParamKeys.CONSUME_CODE, code), true, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				// Any other record is a refusal: a StatusResponse passes its message to onFailure,
				// and anything else passes its string form.
				if (result instanceof DiscountInfo) {
					cb.onSuccess(result);
				} else {
					cb.onFailure(result instanceof StatusResponse ? ((StatusResponse) result).getMessage() : String.valueOf(result));
				}
			}

			@Override
			public void onFailure(String message) {
				cb.onFailure(message);
			}
		});
	}

	public static GameInterface.BillingCallback getBillingCallback() {
		return billingCallback;
	}

	public static void setBillingCallback(GameInterface.BillingCallback callback) {
		billingCallback = callback;
	}

	public static void setLoginListener(GameInterface.ILoginCallback listener) {
		loginListener = listener;
	}

	public static boolean isSmsFirst() {
		return smsFirst;
	}

	public static void setSmsFirst(boolean sms) {
		smsFirst = sms;
	}

	public static boolean isMusicOn() {
		return musicOn;
	}

	public static void setMusicOn(boolean on) {
		musicOn = on;
	}

	public static String getExtraArguments() {
		return extraArguments;
	}

	public static void setExtraArguments(String args) {
		extraArguments = args;
	}

	/**
	 * Every stored value of the session lives in this one private preferences file.
	 */
	private static SharedPreferences prefs() {
		return appContext.getSharedPreferences(Const.GAME_DATA_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getActivateFlag(String index) {
		// False before any session exists, because appContext is null then, and false for an index
		// that was never set.
		return appContext != null && prefs().getBoolean(Const.DATA_FLAG_PREFIX + index, false);
	}

	public static void setActivateFlag(String index, boolean flag) {
		prefs().edit().putBoolean(Const.DATA_FLAG_PREFIX + index, flag).commit();
	}

	public static String getConfig(String key) {
		// Null before any session exists, and null for a key that was never stored.
		return appContext == null ? null : prefs().getString(key, null);
	}

	/**
	 * Keeps the items a member bought, "_"-joined, under the user's id.
	 */
	public static void savePurchasedItems(String userId, List<String> items) {
		// Items "a" and "b" for user "u" are stored as "a_b" under "u" plus PATH_SUFFIX; an empty
		// list stores an empty string.
		prefs().edit().putString(userId + Const.PATH_SUFFIX, TextUtils.join("_", items)).commit();
	}

	/**
	 * status: "1" success, "2" fail, "3" cancel.
	 */
	public static void setBillingStatus(String index, String status) {
		billingStatus.put(index, status);
	}

	public static void recordOrder(String record) {
		orderRecords.add(record);
	}

	public static void finishOrder(String index) {
		finishedOrders.add(index);
	}

	public static boolean isOrdered() {
		return !finishedOrders.isEmpty();
	}

	public static boolean isSimpleMode() {
		// False before initialize, and false when Config.xml leaves simpleMode off.
		return session != null && session.appInfo.simpleMode;
	}

	public static boolean isMoreGameHidden() {
		return session != null && session.appInfo.moreGameHidden;
	}

	/**
	 * True if the key is already in flight; otherwise marks it.
	 */
	public static synchronized boolean isProcessing(String key) {
		return !processing.add(key);
	}

	public static synchronized void clearProcessing(String key) {
		processing.remove(key);
	}

	/**
	 * The device model, spaces turned to "_", and with the SDK version when asked.
	 */
	public static String getSystemInfo(boolean withVersion) {
		// String.valueOf turns a null model into "null"; a model "ab cd" becomes "ab_cd", or
		// "ab_cd_" plus Constants.VERSION with the version.
		String model = String.valueOf(Build.MODEL).replace(' ', '_');
		return withVersion ? model + "_" + Constants.VERSION : model;
	}

	/**
	 * The signature of an order: the MD5, in hex, of the product code (none for null) and the
	 * secret tag.
	 */
	public static String buildSuffix(String subId) {
		try {
			// A null code signs the tag alone, the same as an empty code would.
			String text = (subId == null ? "" : subId) + Const.SECRET_TAG;
			return CipherUtils.toHex(CryptoUtils.md5(text.getBytes(Constants.ENCODING_UTF8)));
		} catch (Exception e) {
			Utils.logError(TAG, "Cannot sign the order: " + e);
			// A failed hash yields an empty signature instead of an exception.
			return "";
		}
	}

	public static void openMoreGame(Context context) {
		Utils.openUrl(context, Constants.URL_HOME);
	}

	/**
	 * Launches the game hall when installed, else opens its page.
	 */
	public static void openGameHall(Context context) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(Const.PACKAGE_NAME);
		if (launch != null) {
			// NEW_TASK lets a context that is not an activity start the launch intent.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		} else {
			Utils.openUrl(context, Constants.URL_GAME_CMS);
		}
	}

	/**
	 * Finishes the game's activity and ends the process. The end is posted to the main looper, so
	 * the click that called this, and the exit callback it tells next, run first.
	 */
	public static void exitApp() {
		// The activity is finished only when a session with an activity exists; the process is
		// ended either way.
		if (session != null && session.activity != null) {
			session.activity.finish();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/**
	 * The url with each non-null key and value pair added as a query parameter.
	 */
	public static String buildUrl(String url, String... keyValues) {
		StringBuilder sb = new StringBuilder(url);
		// Starts with "?" unless the url already has a query; after the first pair is added, the
		// separator is "&".
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		try {
			// Keys and values alternate, and a trailing key without a value is ignored.
			// buildUrl("u", "a", "1", "b", null, "c", "x y") gives "u?a=1&c=x+y": the null value
			// drops its pair and URLEncoder turns the space into "+".
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				if (keyValues[i + 1] != null) {
					sb.append(sep).append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], Constants.ENCODING_UTF8));
					sep = '&';
				}
			}
		} catch (IOException e) {
			// The encoding error is rethrown unchecked, so callers need no catch.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * Fetches the url on a worker thread. The callback, on the main thread, gets the record the
	 * answer parses to (parse true) or its bytes, or gc_billing_error_network when the server
	 * can't be reached or gives no good answer.
	 */
	public static void request(final String url, final boolean parse, final ResultCallback cb) {
		// Falls back to a new main-looper handler when setHandler was never called.
		final Handler main = handler != null ? handler : new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object result;
				boolean ok;
				try {
					byte[] data = fetch(url);
					// Parse errors are caught together with fetch errors, so a malformed answer
					// also reaches onFailure with the network message.
					result = parse ? parse(new ByteArrayInputStream(data)) : data;
					ok = true;
				} catch (Exception e) {
					Utils.logError(TAG, "Request failed: " + url + " " + e);
					result = ResourceUtils.getString("gc_billing_error_network");
					ok = false;
				}
				// Copied into finals so the posted runnable can read them.
				final Object answer = result;
				final boolean success = ok;
				// The callback runs on the main thread whichever way the request ended.
				main.post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							cb.onSuccess(answer);
						} else {
							cb.onFailure((String) answer);
						}
					}
				});
			}
		}).start();
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and reading share the same timeout; a timeout ends as an IOException, and so
		// as a failure in request.
		conn.setConnectTimeout(Const.TIMEOUT_MILLIS);
		conn.setReadTimeout(Const.TIMEOUT_MILLIS);
		try {
			// Any status other than 200 becomes an IOException, and the body of that answer is not
			// read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// Disconnects even when the status check or the read throws.
			conn.disconnect();
		}
	}

	/**
	 * Reads an XML document into the record its root tag names.
	 */
	public static Object parse(InputStream in) throws Exception {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, Constants.ENCODING_UTF8);
			return new XmlResourceParser(parser).parse();
		} finally {
			// The stream is closed even when parsing fails.
			in.close();
		}
	}
}
