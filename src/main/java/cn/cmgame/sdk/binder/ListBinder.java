/*
 * setList receives every child record of one element, to be stored on the owning record.
 */
package cn.cmgame.sdk.binder;

import cn.cmgame.sdk.record.BaseRecord;

import java.util.List;

/**
 * Binds an element whose children are each read as a record typed by its own tag name.
 */
public abstract class ListBinder implements Binder {

	public abstract void setList(BaseRecord inst, List<BaseRecord> list);
}
