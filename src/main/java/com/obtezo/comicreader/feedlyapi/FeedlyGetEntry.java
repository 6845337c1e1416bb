package com.obtezo.comicreader.feedlyapi;

/**
 * Request wrapper whose execute currently always returns null.
 */
public class FeedlyGetEntry extends BaseFeedlyGet<String> {

	public FeedlyGetEntry(String url) {
		super(url);
	}

	@Override
	public String execute() {
		return null;
	}
}
