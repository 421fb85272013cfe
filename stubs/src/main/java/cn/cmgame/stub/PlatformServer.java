package cn.cmgame.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the billing platform's server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the library's requests with the XML records it reads. It works on the
 * data it is given: verify codes it issues per phone number, the accounts it holds, the discounts
 * it holds per product code, the games it lists. Payments and member orders stay unpaid (a
 * failure status) unless {@link #setPaying(boolean)} is called. It keeps each account's paid member
 * orders: the account's login answers that it is a member, and a further order of the same item
 * answers 201005 (already ordered).
 */
public class PlatformServer {
	public static final int PORT = 18080;
	public static final String UNPAID = "1";
	public static final String WRONG_CODE = "2";

	private HttpServer server;
	private final String base;
	private boolean paying;
	private String orderFailureCode = "200080";
	private final Map<String, String> verifyCodes = new HashMap<String, String>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Set<String>> paidOrders = new HashMap<String, Set<String>>();
	private final Map<String, String> discounts = new HashMap<String, String>();
	private final Map<String, String> games = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<String> requests = new ArrayList<String>();
	private final Random random = new Random();

	public PlatformServer(int port) {
		base = "http://127.0.0.1:" + port + "/";
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot listen on port " + port, e);
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setPaying(boolean paying) {
		this.paying = paying;
	}

	/**
	 * The status an unpaid member order answers, e.g. "201002".
	 */
	public synchronized void setOrderFailureCode(String code) {
		orderFailureCode = code;
	}

	public synchronized void addAccount(String name, String password) {
		passwords.put(name, password);
	}

	/**
	 * A discount for a product: rule code and promotion code ("0" when absent), the discounted
	 * price in fen, the rule's type and name, and the promotion's text.
	 */
	public synchronized void putDiscount(String productCode, String discountCode, String promotionCode, String rate,
			String ruleType, String ruleName, String promotionText) {
		discounts.put(productCode, "<discount><discountcode>" + discountCode + "</discountcode><promotioncode>" + promotionCode
				+ "</promotioncode><discountrate>" + rate + "</discountrate><rule><ruletype>" + ruleType + "</ruletype><rulename>"
				+ ruleName + "</rulename></rule><promotion><promotiontext>" + promotionText + "</promotiontext></promotion></discount>");
	}

	/**
	 * A recommended game with an icon of the given colour, two screenshots and a download file; with
	 * no colour, the icon and screenshots are missing.
	 */
	public synchronized void addGame(String id, String name, Color color) {
		if (color != null) {
			files.put("icon_" + id + ".png", png(color, 48, 48));
			files.put("shot_" + id + "_1.png", png(color, 80, 120));
			files.put("shot_" + id + "_2.png", png(color.darker(), 80, 120));
		}
		files.put("game_" + id + ".apk", ("package of " + name).getBytes());
		games.put(id, "<game><id>" + id + "</id><name>" + name + "</name><rating>4.5</rating><size>12 MB</size>"
				+ "<cpname>Example Studio</cpname><downloadcount>1024</downloadcount><counttext>1024 players</counttext>"
				+ "<category>Puzzle</category><description>A game called " + name + ".</description><downloadurl>" + base
				+ "file/game_" + id + ".apk</downloadurl><images><image url=\"" + base + "file/shot_" + id + "_1.png\"/><image url=\""
				+ base + "file/shot_" + id + "_2.png\"/></images></game>");
	}

	/**
	 * The verify code last issued to a phone number (what the phone would receive by SMS).
	 */
	public synchronized String verifyCodeFor(String phone) {
		return verifyCodes.get(phone);
	}

	/**
	 * Each request's path and query, in order.
	 */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	private static String status(String status, String message) {
		return "<response><status>" + status + "</status><message>" + message + "</message></response>";
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		Map<String, String> p = params(query);
		String xml = null;
		byte[] body = null;
		if ("/pay".equals(path)) {
			xml = pay(p.get("consumeCode"), p.get("uAccount"), p.get("VERICODE"));
		} else if ("/order".equals(path)) {
			String user = sessions.get(String.valueOf(p.get("userToken")));
			if (user == null || !user.equals(p.get("uid"))) {
				xml = status("201004", "Not logged in");
			} else if (paidOrders.containsKey(user) && paidOrders.get(user).contains(p.get("consumeCode"))) {
				xml = status("201005", "Already ordered " + p.get("consumeCode"));
			} else if (paying) {
				if (!paidOrders.containsKey(user)) {
					paidOrders.put(user, new HashSet<String>());
				}
				paidOrders.get(user).add(p.get("consumeCode"));
				xml = status("0", "Ordered " + p.get("consumeCode"));
			} else {
				xml = status(orderFailureCode, "Order refused");
			}
		} else if ("/discount".equals(path)) {
			xml = discounts.get(p.get("consumeCode"));
			if (xml == null) {
				xml = status("1", "No discount for " + p.get("consumeCode"));
			}
		} else if ("/login".equals(path)) {
			String name = p.get("account");
			if (name != null && passwords.containsKey(name) && passwords.get(name).equals(p.get("password"))) {
				String session = Long.toHexString(random.nextLong());
				sessions.put(session, "u_" + name);
				xml = "<account><userid>u_" + name + "</userid><sessionid>" + session + "</sessionid><member>"
						+ paidOrders.containsKey("u_" + name) + "</member></account>";
			} else {
				xml = status("1", "Wrong account or password");
			}
		} else if ("/games".equals(path)) {
			StringBuilder sb = new StringBuilder("<gamelist><games>");
			for (String id : games.keySet()) {
				sb.append("<game id=\"").append(id).append("\" icon=\"").append(base).append("file/icon_").append(id).append(".png\"/>");
			}
			xml = sb.append("</games></gamelist>").toString();
		} else if ("/game".equals(path)) {
			xml = games.get(p.get("gameId"));
			if (xml == null) {
				xml = status("1", "No game " + p.get("gameId"));
			}
		} else if (path.startsWith("/file/")) {
			body = files.get(path.substring("/file/".length()));
		}
		if (xml != null) {
			body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8");
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", xml != null ? "text/xml; charset=UTF-8" : "application/octet-stream");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * No phone: a WAP payment. A phone only: issue it a verify code. Both: check the code, then pay.
	 */
	private String pay(String code, String phone, String verifyCode) {
		if (phone == null) {
			return paying ? status("0", "Paid " + code) : status(UNPAID, "Unpaid " + code);
		}
		if (verifyCode == null) {
			String issued = String.valueOf(100000 + random.nextInt(900000));
			verifyCodes.put(phone, issued);
			return status("0", "Verify code sent to " + phone);
		}
		if (!verifyCode.equals(verifyCodes.get(phone))) {
			return status(WRONG_CODE, "Wrong verify code");
		}
		verifyCodes.remove(phone);
		return paying ? status("0", "Paid " + code) : status(UNPAID, "Unpaid " + code);
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return p;
	}

	private static byte[] png(Color color, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/**
	 * The stand-in on its port with one account (player / secret), a discount on the first
	 * product and three games, paying.
	 */
	public static PlatformServer startWithSampleData() {
		PlatformServer server = new PlatformServer(PORT);
		server.setPaying(true);
		server.addAccount("player", "secret");
		server.putDiscount("006012345001", "D1", "0", "160", "2", "Level 3", "");
		server.addGame("1001", "Star Puzzle", Color.ORANGE);
		server.addGame("1002", "Road Racer", Color.BLUE);
		server.addGame("1003", "Farm Days", Color.GREEN);
		System.out.println("Platform server stand-in on " + server.base);
		return server;
	}

	/**
	 * Runs the stand-in with the sample data until the process is stopped.
	 */
	public static void main(String[] args) {
		startWithSampleData();
	}
}
