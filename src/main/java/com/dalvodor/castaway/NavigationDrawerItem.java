/*
 * Holds a drawable resource id and a text label, both set in the constructor and only read back.
 */
package com.dalvodor.castaway;

public class NavigationDrawerItem {
    private int mDrawableId;
	private String mText;

	public NavigationDrawerItem(int drawableId, String text) {
		mDrawableId = drawableId;
		mText = text;
	}

    public int getDrawableId() {
        return mDrawableId;
    }

    public String getText() {
        return mText;
    }
}
