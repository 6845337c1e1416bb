/*
 * Holds one entry's image url, with optional size; the first constructor takes height before
 * width.
 */
package com.obtezo.comicreader.feedly.construct;

public class Entry {
	String mUrl;
	int mWidth;
	int mHeight;
	
	public Entry(String url, int height, int width) {
		mUrl = url;
		mWidth = width;
		mHeight = height;
	}
	
	public Entry(String url) {
		mUrl = url;
	}
	
	public String getUrl() {
		return mUrl;
	}
}
