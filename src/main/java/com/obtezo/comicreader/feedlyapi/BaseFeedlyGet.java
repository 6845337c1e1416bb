package com.obtezo.comicreader.feedlyapi;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base for GET requests against the Feedly v3 API; the url given to the constructor is appended to
 * the API root, which the feedly.url system property can set.
 */
public abstract class BaseFeedlyGet<T> {
	/**
	 * A single shared client is used by every subclass instance.
	 */
	private static HttpClient httpClient = new DefaultHttpClient();
	private HttpGet mRequest;

	private String requestUrl = System.getProperty("feedly.url", "https://cloud.feedly.com/v3/");

	public BaseFeedlyGet(String url) {
		requestUrl = requestUrl + url;
		mRequest = new HttpGet(requestUrl);
	}

	protected HttpResponse doRequest() throws ClientProtocolException,
			IOException {
		return httpClient.execute(mRequest);
	}

	public abstract T execute();
}
