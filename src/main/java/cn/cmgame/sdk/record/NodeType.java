/*
 * Describes one record class for the parser: it creates empty instances and holds the binders that
 * map tags to fields.
 */
package cn.cmgame.sdk.record;

import cn.cmgame.sdk.binder.Binder;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes one record class: its tag name and the binders of its attributes and child tags,
 * keyed by lowercased name. A new type registers itself with BaseRecord.
 */
public class NodeType {
	private final Class<?> type;
	private final String tagName;
	private final Map<String, Binder> binders = new HashMap<String, Binder>();

	public NodeType(Class<?> type, String tagName) {
		this.type = type;
		this.tagName = tagName;
		// The type registers before any binder is added. The registry holds this same object, so
		// binders that buildDescriptor adds later are visible through it.
		BaseRecord.register(this);
	}

	/**
	 * Builds an empty record with the class's no-argument constructor; override for other forms.
	 */
	public BaseRecord createInstance() {
		try {
			return (BaseRecord) type.newInstance();
		} catch (Exception e) {
			// Any failure, such as a missing public no-argument constructor, is rethrown
			// unchecked.
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}

	public BaseRecord newRecord() {
		return createInstance();
	}

	public Map<String, Binder> getBinders() {
		return binders;
	}

	public String getTagName() {
		return tagName;
	}

	public Class<?> getType() {
		return type;
	}
}
