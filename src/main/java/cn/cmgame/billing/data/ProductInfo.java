/*
 * Holds one consumable item read from a consumecode element. bindFields maps the code, name and
 * price tags onto these fields, and price is parsed from its trimmed text as an int.
 */
package cn.cmgame.billing.data;

import cn.cmgame.sdk.accessor.StringAccessor;
import cn.cmgame.sdk.record.BaseRecord;
import cn.cmgame.sdk.record.NodeType;

/**
 * One item of the game's ConsumeCodeInfo.xml: its consume code, name and price in fen.
 */
public class ProductInfo extends BaseRecord {
	private String code;
	private String name;
	private int price;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}

	public static NodeType buildDescriptor() {
		NodeType nt = new NodeType(ProductInfo.class, "consumecode");
		StringAccessor.bindFields(nt, "code", "name", "price");
		return nt;
	}
}
