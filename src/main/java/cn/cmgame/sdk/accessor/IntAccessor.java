/*
 * Base for binders of int values. bindAttribute trims the text and parses it, so " 12 " sets 12,
 * and non-numeric text throws NumberFormatException.
 */
package cn.cmgame.sdk.accessor;

import cn.cmgame.sdk.binder.AttributeBinder;
import cn.cmgame.sdk.record.BaseRecord;

public abstract class IntAccessor extends AttributeBinder {

	public abstract void setInt(BaseRecord inst, int val);

	public abstract int getInt(BaseRecord inst);

	@Override
	public void bindAttribute(BaseRecord inst, String value) {
		setInt(inst, Integer.parseInt(value.trim()));
	}
}
