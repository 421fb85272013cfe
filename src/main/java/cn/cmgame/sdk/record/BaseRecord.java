/*
 * Maps tag names and classes to NodeTypes for the record parser. The static block runs every
 * descriptor builder once, when BaseRecord is first initialized. Each NodeType constructor calls
 * register, so lookups work for every record class from then on.
 */
package cn.cmgame.sdk.record;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.billing.data.ProductInfo;
import cn.cmgame.billing.discount.DiscountInfo;
import cn.cmgame.billing.model.GameInfo;
import cn.cmgame.billing.model.ImageInfo;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.OrderInfo;
import cn.cmgame.sdk.response.StatusResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every record that XmlResourceParser builds. Each record class describes itself with a
 * NodeType, which registers under its tag name (lowercased) and its class.
 */
public abstract class BaseRecord {
	/**
	 * These maps must be declared before the static block, because the block calls register, which
	 * would find them still null if they came later.
	 */
	private static final Map<String, NodeType> typesByName = new HashMap<String, NodeType>();
	private static final Map<Class<?>, NodeType> typesByClass = new HashMap<Class<?>, NodeType>();

	static {
		StatusResponse.buildDescriptor();
		RecordList.buildDescriptor(Const.CONSUME_CODE_LIST_KEY, Const.CONSUME_CODE_LIST_KEY);
		// Both RecordList descriptors share one class, so typeFor(RecordList.class) returns this
		// later gamelist type, while both tags stay reachable by name.
		RecordList.buildDescriptor("gamelist", "games");
		ProductInfo.buildDescriptor();
		BillingApi.AppInfo.buildDescriptor();
		BillingApi.PackageInfo.buildDescriptor();
		DiscountInfo.buildDescriptor();
		GameInfo.buildDescriptor();
		ImageInfo.buildDescriptor();
		OrderInfo.buildDescriptor();
	}

	static void register(NodeType type) {
		typesByName.put(type.getTagName().toLowerCase(), type);
		typesByClass.put(type.getType(), type);
	}

	public static NodeType typeForName(String name) {
		// A null or unknown name gives null.
		return name == null ? null : typesByName.get(name.toLowerCase());
	}

	public static NodeType typeFor(Class<?> type) {
		return typesByClass.get(type);
	}
}
