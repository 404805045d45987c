/*
 * Holds an image date and URL, set once by the constructor and only read back through two getters.
 */
package com.dalvodor.castaway;

import java.util.Date;

public class CalendarMediaInfo {

	private Date mImageDate;
	private String mImageUrl;
	
	public CalendarMediaInfo(Date date, String url) {
		mImageDate = date;
		mImageUrl = url;
	}
	
	public Date getImageDate() {
		return mImageDate;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
}
