/*
 * Holds one image element whose url text names a screenshot; GameInfo collects these through its
 * images list binder.
 */
package cn.cmgame.billing.model;

import cn.cmgame.sdk.accessor.StringAccessor;
import cn.cmgame.sdk.record.BaseRecord;
import cn.cmgame.sdk.record.NodeType;

/**
 * A screenshot of a game, by its address.
 */
public class ImageInfo extends BaseRecord {
	private String url;

	public String getUrl() {
		return url;
	}

	public static NodeType buildDescriptor() {
		NodeType nt = new NodeType(ImageInfo.class, "image");
		StringAccessor.bindFields(nt, "url");
		return nt;
	}
}
