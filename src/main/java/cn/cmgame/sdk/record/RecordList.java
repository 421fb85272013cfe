/*
 * Holds a document that is a single list of records; the ListBinder under listTag stores the
 * parsed children as items.
 */
package cn.cmgame.sdk.record;

import cn.cmgame.sdk.binder.ListBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A document whose only content is a list of records, such as the consumer code list.
 */
public class RecordList extends BaseRecord {
	/**
	 * Starts empty, so a document without the list tag gives an empty list rather than null.
	 */
	private List<BaseRecord> items = new ArrayList<BaseRecord>();

	public List<BaseRecord> getItems() {
		return items;
	}

	/**
	 * @param tagName
	 *            the document's root tag
	 * @param listTag
	 *            the tag that holds the items (the root itself for the consumer code list)
	 */
	public static NodeType buildDescriptor(String tagName, String listTag) {
		NodeType nt = new NodeType(RecordList.class, tagName);
		// Unlike the keys from bindFields, listTag is used as given, not lowercased.
		nt.getBinders().put(listTag, new ListBinder() {
			@Override
			public void setList(BaseRecord inst, List<BaseRecord> list) {
				((RecordList) inst).items = list;
			}
		});
		return nt;
	}
}
