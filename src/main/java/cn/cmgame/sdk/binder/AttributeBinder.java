/*
 * Base for binders that take one text value. Subclasses handle the string, and bindElement lets
 * the same binder serve an element's text content.
 */
package cn.cmgame.sdk.binder;

import cn.cmgame.sdk.record.BaseRecord;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Binds a text value, given as an attribute or as the text of an element.
 */
public abstract class AttributeBinder implements Binder {

	public abstract void bindAttribute(BaseRecord inst, String value);

	/**
	 * Reads the element's text, leaving the parser on its end tag.
	 */
	public void bindElement(BaseRecord inst, XmlPullParser parser) throws XmlPullParserException, IOException {
		// nextText accepts only text content and throws XmlPullParserException when the element
		// has child tags.
		bindAttribute(inst, parser.nextText());
	}
}
