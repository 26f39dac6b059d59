package com.evmevia.openvpn.network;

import android.content.Context;

/**
 * Base for parsed items whose values are indexed by their position in tagNames.
 */
abstract public class BaseItem {
	// tag names of the item's values
	private String[]                tagNames = null;

	/* constructor. */
	public BaseItem(String[] _tagNames) {
		tagNames = _tagNames;
	}
	
	/* index of the tag name, or -1 if not found. */
	public int getKey(String name) {
		// On duplicate names the first match wins. name must not be null.
		int ret = -1;
		if (tagNames != null) {
			for(int i = 0; i < tagNames.length; i++) {
				if (name.equals(tagNames[i])) {
					ret = i;
					break;
				}
			}
		}
		return ret;
	}

	/* item's value of key.*/
	abstract public void add(int key, String value);
	abstract public String getValue(int key);

	/* item values. */
	abstract public String[] getTagTexts(Context con);
	
	/* new item instance. */
	abstract public BaseItem item();
	
	/* item id. */
	abstract public String getId();
	
	/* return tag count. */
	public int getTagLength() {
		// Throws NullPointerException if the item was built with null tag names; getKey returns -1
		// in that case.
		return tagNames.length;
	}
}
