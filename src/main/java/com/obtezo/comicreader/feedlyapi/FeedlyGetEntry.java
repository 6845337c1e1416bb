package com.obtezo.comicreader.feedlyapi;

import java.io.IOException;

import org.apache.http.util.EntityUtils;

/**
 * GET of one Feedly API resource, such as "entries/{id}"; execute returns the response body, or
 * null when the request fails.
 */
public class FeedlyGetEntry extends BaseFeedlyGet<String> {

	public FeedlyGetEntry(String url) {
		super(url);
	}

	@Override
	public String execute() {
		try {
			return EntityUtils.toString(doRequest().getEntity());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
