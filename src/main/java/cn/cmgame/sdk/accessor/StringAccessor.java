/*
 * Sets record fields from XML text. forField builds a reflective accessor for one declared field,
 * and bindFields registers such accessors on a NodeType under lowercased keys; every record
 * descriptor here maps its tags to fields this way.
 */
package cn.cmgame.sdk.accessor;

import cn.cmgame.sdk.binder.AttributeBinder;
import cn.cmgame.sdk.record.BaseRecord;

import java.lang.reflect.Field;

public abstract class StringAccessor extends AttributeBinder {

	public abstract void setString(BaseRecord inst, String val);

	public abstract String getString(BaseRecord inst);

	@Override
	public void bindAttribute(BaseRecord inst, String value) {
		setString(inst, value);
	}

	/**
	 * An accessor for the named field of a record class; a String, int, float or boolean field
	 * takes the text converted to its type.
	 */
	public static StringAccessor forField(Class<?> type, String fieldName) {
		final Field field;
		try {
			// getDeclaredField sees only fields declared on this class, not inherited ones. A
			// missing name fails with IllegalArgumentException while the descriptor is being
			// built.
			field = type.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(e);
		}
		field.setAccessible(true);
		return new StringAccessor() {
			@Override
			public void setString(BaseRecord inst, String val) {
				try {
					Class<?> t = field.getType();
					// Null text becomes "" for primitive fields, so an int or float field then
					// fails to parse while a boolean becomes false. A String field gets val
					// untrimmed, null included.
					String v = val == null ? "" : val.trim();
					if (t == int.class) {
						field.setInt(inst, Integer.parseInt(v));
					} else if (t == float.class) {
						field.setFloat(inst, Float.parseFloat(v));
					} else if (t == boolean.class) {
						field.setBoolean(inst, Boolean.parseBoolean(v));
					} else {
						field.set(inst, val);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public String getString(BaseRecord inst) {
				try {
					// A null field reads back as the text "null".
					return String.valueOf(field.get(inst));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	/**
	 * Puts a field accessor for each name into the type's binders, keyed by the lowercased name.
	 */
	public static void bindFields(cn.cmgame.sdk.record.NodeType nt, String... fieldNames) {
		for (String name : fieldNames) {
			nt.getBinders().put(name.toLowerCase(), forField(nt.getType(), name));
		}
	}
}
