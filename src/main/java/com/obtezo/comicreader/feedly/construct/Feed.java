/*
 * Holds a feed's title, site url, id and image url, filled through either constructor or the
 * setters.
 */
package com.obtezo.comicreader.feedly.construct;

public class Feed {
	private String mTitle;
	private String mUrl;
	private String mFeedId;
	private String mVisualUrl;
	
	public Feed(String title, String url, String feedId, String visualUrl) {
		mTitle = title;
		mUrl = url;
		mFeedId = feedId;
		mVisualUrl = visualUrl;
	}
	
	public Feed() {
		
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getFeedId() {
		return mFeedId;
	}
	
	public String getVisualUrl() {
		return mVisualUrl;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public void setFeedId(String feedId) {
		mFeedId = feedId;
	}
	
	public void setVisualUrl(String visualUrl) {
		mVisualUrl = visualUrl;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Feed) {
			return ((Feed) o).getFeedId().equals(mFeedId);
		} else {
			return false;
		}
	}
}
