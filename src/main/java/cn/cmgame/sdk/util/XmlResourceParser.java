/*
 * Builds a tree of BaseRecord objects from an XmlPullParser stream by looking up each lowercased
 * element or attribute name in the binder map of the current NodeType. parse finds top-level start
 * tags and hands each one to parseElement, which walks events until the end tag matching its
 * opening name. Attribute binders store values, child binders recurse, and list binders gather
 * records through parseElementList, whose items are read by parseBlock. Every method moves the
 * same parser cursor, so a caller resumes from wherever its callee stopped.
 */
package cn.cmgame.sdk.util;

import android.text.TextUtils;

import cn.cmgame.sdk.binder.AttributeBinder;
import cn.cmgame.sdk.binder.Binder;
import cn.cmgame.sdk.binder.ChildBinder;
import cn.cmgame.sdk.binder.ListBinder;
import cn.cmgame.sdk.record.BaseRecord;
import cn.cmgame.sdk.record.NodeType;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public  class XmlResourceParser {
	private static final String TAG = "XmlResourceParser";
	/**
	 * Single shared cursor; no method rewinds it, so call order fixes what each method sees.
	 */
	private XmlPullParser mParser;

	public XmlResourceParser(XmlPullParser parser) {
		mParser = parser;
	}

	/**
	 * An empty document returns null; with several top-level elements, each result overwrites the
	 * last, so only the final one is returned.
	 */
	public Object parse() throws XmlPullParserException, IOException {
		int curTag = mParser.getEventType();
		BaseRecord ret = null;
		while (curTag != XmlPullParser.END_DOCUMENT) {
			switch (curTag) {
			case XmlPullParser.START_TAG:
				String className = mParser.getName();
				NodeType nodeType = BaseRecord.typeForName(className);
				if (nodeType == null) {
					throw new XmlPullParserException("Unknown toplevel class '"
							+ className + "'.");
				}
				ret = parseElement(nodeType);
				break;
			}
			curTag = mParser.next();
		}
		return ret;
	}

	private BaseRecord parseInner(NodeType nodeType)
			throws XmlPullParserException, IOException {
		return parseElement(nodeType);
	}

	private BaseRecord parseElement(NodeType nodeType)
			throws XmlPullParserException, IOException {
		BaseRecord ret = nodeType.newRecord();
		String endname = mParser.getName();
		if (!TextUtils.isEmpty(endname))
			endname = endname.toLowerCase();
		// A consumer code list is read starting from its own start tag
		int curTag = "consumercodelist".equalsIgnoreCase(endname) ? XmlPullParser.START_TAG : mParser.next();
		String name = "";
		String value = "";

		while (curTag != XmlPullParser.END_DOCUMENT) {
			switch (curTag) {
			case XmlPullParser.START_TAG:

				name = mParser.getName();
				if (!TextUtils.isEmpty(name))
					name = name.toLowerCase();
				int count = mParser.getAttributeCount();

				if (count > 0)
					for (int i = 0; i < mParser.getAttributeCount(); i++) {
						String attrName = mParser.getAttributeName(i);
						if (!TextUtils.isEmpty(attrName))
							attrName = attrName.toLowerCase();
						// Attribute names share the element binder map, and any binder found here
						// is cast to AttributeBinder.
						Binder binder = nodeType.getBinders().get(
								attrName);

						if (binder != null) {
							value = mParser.getAttributeValue(i);
							((AttributeBinder) binder).bindAttribute(ret, value);
						}
					}

				// A name with no binder is ignored, but the loop keeps reading inside it, so its
				// children are matched against this same NodeType.
				Binder binder = nodeType.getBinders().get(name);
				if (binder instanceof AttributeBinder) {
					((AttributeBinder) binder).bindElement(ret, mParser);
				} else if (binder instanceof ChildBinder) {
					ChildBinder lcb = (ChildBinder) binder;
					// If no NodeType exists for the binder's type, the element is only logged, and
					// its children are then read at this level.
					NodeType subType = BaseRecord.typeFor(lcb.getType());
					if (subType != null) {
						BaseRecord child = parseInner(subType);
						lcb.setChild(ret, child);
					} else {
						Utils.log(TAG, "unknown "
								+ lcb.getType());
					}
				} else if (binder instanceof ListBinder) {
					ArrayList<BaseRecord> list = parseList();

					((ListBinder) binder).setList(ret, list);
				}
				break;
			case XmlPullParser.END_TAG:
				// Nested end tags with other names are passed over; only the name captured on
				// entry ends this record.
				if (endname.equalsIgnoreCase(mParser.getName())) {
					return ret;
				}
				break;

			}

			curTag = mParser.next();
		}
		return ret;
	}

	private ArrayList<BaseRecord> parseList() throws XmlPullParserException,
			IOException {
		return parseElementList();
	}

	private BaseRecord parseNested(NodeType nodeType)
			throws XmlPullParserException, IOException {
		return parseBlock(nodeType);
	}

	private BaseRecord parseBlock(NodeType nodeType)
			throws XmlPullParserException, IOException {
		BaseRecord ret = nodeType.newRecord();
		String endname = mParser.getName();
		if (!TextUtils.isEmpty(endname))
			endname = endname.toLowerCase();
		// Unlike parseElement, this starts on the current event, the item's own START_TAG, so its
		// attributes and name are processed first.
		int curTag = mParser.getEventType();
		String name = "";
		String value = "";

		while (curTag != XmlPullParser.END_DOCUMENT) {
			switch (curTag) {
			case XmlPullParser.START_TAG:

				name = mParser.getName();
				if (!TextUtils.isEmpty(name))
					name = name.toLowerCase();

				if (mParser.getAttributeCount() > 0)
					for (int i = 0; i < mParser.getAttributeCount(); i++) {
						String attrName = mParser.getAttributeName(i);
						if (!TextUtils.isEmpty(attrName))
							attrName = attrName.toLowerCase();
						Binder binder = nodeType.getBinders().get(
								attrName);

						if (binder != null) {
							value = mParser.getAttributeValue(i);
							((AttributeBinder) binder).bindAttribute(ret, value);
						}
					}

				Binder binder = nodeType.getBinders().get(name);
				if (binder != null) {
					if (binder instanceof AttributeBinder) {
						((AttributeBinder) binder).bindElement(ret, mParser);
					} else if (binder instanceof ChildBinder) {
						ChildBinder cb = (ChildBinder) binder;
						NodeType subType = BaseRecord.typeFor(cb.getType());
						if (subType != null) {
							BaseRecord child = parseInner(subType);
							cb.setChild(ret, child);
						} else {
							Utils.log(TAG, "unknown "
									+ cb.getType());
						}
					} else if (binder instanceof ListBinder) {
						ArrayList<BaseRecord> list = parseList();
						((ListBinder) binder).setList(ret, list);
					} else {
						// Totally don't know what to do about this element. Skip past it.
						Utils.log(TAG,
								"Totally don't know what to do about this attribute");
						// This advances one event, and the loop's own next() advances one more.
						mParser.next();
					}
					// Reached only after a binder matched; when the lowercased name equals the
					// type's tag name, the record returns at once without waiting for an end tag.
					if (nodeType.getTagName().equals(name)) {
						return ret;
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (endname.equalsIgnoreCase(mParser.getName())) {
					return ret;
				}
				break;
			}

			curTag = mParser.next();
		}
		return ret;
	}

	private ArrayList<BaseRecord> parseElementList()
			throws XmlPullParserException, IOException {
		ArrayList<BaseRecord> ret = new ArrayList<BaseRecord>();
		String endname = mParser.getName();
		if (!TextUtils.isEmpty(endname))
			endname = endname.toLowerCase();
		// Each START_TAG met here begins one list item; after parseNextElement returns, the loop's
		// next() moves past where that item stopped.
		int curTag = mParser.next();

		while (curTag != XmlPullParser.END_DOCUMENT) {
			switch (curTag) {
			case XmlPullParser.START_TAG:
				ret.add(parseNextElement());
				break;
			case XmlPullParser.END_TAG:
				if (endname.equalsIgnoreCase(mParser.getName())) {
					return ret;
				}
				break;

			}
			curTag = mParser.next();
		}
		return ret;
	}

	private BaseRecord parseNextElement() throws XmlPullParserException,
			IOException {
		String className = mParser.getName();
		// The raw name is looked up here, not lowercased as in binder lookups, and an unknown name
		// aborts the whole parse.
		NodeType nodeType = BaseRecord.typeForName(className);
		if (nodeType == null) {
			throw new XmlPullParserException("Don't know class '" + className
					+ "'.");
		}
		return parseNested(nodeType);
	}
}
