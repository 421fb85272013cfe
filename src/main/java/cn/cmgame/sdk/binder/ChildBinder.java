/*
 * Binds a nested element: type names the record class to build for the child, and setChild stores
 * the finished child on its parent.
 */
package cn.cmgame.sdk.binder;

import cn.cmgame.sdk.record.BaseRecord;

/**
 * Binds a child element read as a record of the given class.
 */
public abstract class ChildBinder implements Binder {
	private final Class<?> type;

	public ChildBinder(Class<?> type) {
		this.type = type;
	}

	public Class<?> getType() {
		return type;
	}

	public abstract void setChild(BaseRecord inst, BaseRecord child);
}
