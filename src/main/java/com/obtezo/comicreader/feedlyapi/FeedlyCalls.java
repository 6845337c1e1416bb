/*
 * Fetches data from the Feedly API with one shared Apache HTTP client and parses the JSON replies.
 * getFeedEntries reads one page of a stream and returns its image urls with the continuation token
 * for the next page; searchForFeed runs a search and keeps only results tagged as web comics. The
 * API root comes from the feedly.url system property, with a default, as in BaseFeedlyGet.
 */
package com.obtezo.comicreader.feedlyapi;

import android.util.Log;

import com.obtezo.comicreader.feedly.construct.Entry;
import com.obtezo.comicreader.feedly.construct.Feed;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyCalls {
	static FeedlyCalls mInstance;
	static HttpClient mHttpClient = new DefaultHttpClient();

	public static FeedlyCalls getInstance() {
		if (mInstance == null) {
			mInstance = new FeedlyCalls();
		}
		return mInstance;
	}

	/**
	 * The feed id must arrive already URL-encoded, since it goes into the path as given;
	 * EntryModel encodes it. A null continuation asks for the first page.
	 */
	public FeedEntryResultHolder getFeedEntries(final String feed,
			String feedContinuation)
			throws IOException {

		String url = System.getProperty("feedly.url", "https://cloud.feedly.com/v3/") + "streams/"
				+ feed + "/contents";
		if (feedContinuation != null) {
			url += "?continuation=" + feedContinuation;
		}

		HttpGet getStream = new HttpGet(url);
		final List<Entry> entryList = new ArrayList<Entry>();
		String continuation = null;

		try {
			HttpResponse response = mHttpClient.execute(getStream);

			String jsonResponse = EntityUtils.toString(response.getEntity());
			response.getEntity().consumeContent();

			JSONObject j = new JSONObject(jsonResponse);
			JSONArray entityArray = j.getJSONArray("items");
			// A reply without continuation leaves it null, which callers take as the last page.
			if (j.has("continuation")) {
				continuation = j.getString("continuation");
			}

			for (int i = 0; i < entityArray.length(); i++) {
				try {
					JSONObject entryObject = (JSONObject) entityArray.get(i);
					entryList.add(new Entry(entryObject.getJSONObject("visual")
							.getString("url")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
			// A protocol error is only logged, so the caller gets an empty list and a null
			// continuation; other IO errors propagate.
			e.printStackTrace();
		} catch (JSONException e) {
			// An error or malformed body is a failed request, not an empty last page.
			throw new IOException(e.getMessage());
		}

		FeedEntryResultHolder result = new FeedEntryResultHolder();
		result.entryList = entryList;
		result.continuation = continuation;

		return result;
	}

	public List<Feed> searchForFeed(String name) throws IOException {

		List<Feed> feedList = new ArrayList<Feed>();
		try {
			HttpGet getStream = new HttpGet(
					System.getProperty("feedly.url", "https://cloud.feedly.com/v3/") + "search/feeds?q="
							+ URLEncoder.encode(name, "UTF-8"));

			HttpResponse response = mHttpClient.execute(getStream);

			String jsonResponse = EntityUtils.toString(response.getEntity());
			response.getEntity().consumeContent();

			JSONObject j = new JSONObject(jsonResponse);
			JSONArray feedArray = j.getJSONArray("results");

			for (int i = 0; i < feedArray.length(); i++) {
				JSONObject feedObject = (JSONObject) feedArray.get(i);
				// A result with no deliciousTags is no web comic; the results after it still count.
				JSONArray tags = feedObject.has("deliciousTags") ? feedObject.getJSONArray("deliciousTags")
						: new JSONArray();
				boolean isComic = false;
				for (int k = 0; k < tags.length(); k++) {
					String tag = tags.getString(k);
					if (tag.equalsIgnoreCase("webcomic")
							|| tag.equalsIgnoreCase("web comic")
							|| tag.equalsIgnoreCase("webcomics")
							|| tag.equalsIgnoreCase("web comics")) {
						isComic = true;
						break;
					}
				}
				if (isComic) {
					Feed f = new Feed();
					// A result with no title or feedId throws into the outer catch, which ends the
					// loop and returns the comics found before it.
					f.setTitle(feedObject.getString("title"));
					f.setFeedId(feedObject.getString("feedId"));
					try {
					// Website is read only if visualUrl exists, since both share one try.
					f.setVisualUrl(feedObject.getString("visualUrl"));
					f.setUrl(feedObject.getString("website"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					feedList.add(f);
				}
				Log.d("ComicReader", feedObject.getString("title"));
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return feedList;
	}

	public static class FeedEntryResultHolder {
		public List<Entry> entryList;
		public String continuation;
	}
}
