/*
 * Fetches a JSON array of posts over HTTP and keeps each post's "contentUrl" string in a list.
 * getInstance lazily creates one shared instance, and all instances share one static HTTP client.
 * getContentUrls returns null until fetchContent has run.
 */
package com.obtezo.reddit;

import java.io.IOException;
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

public class RedditDataModel {
	static RedditDataModel sInstance;
	static HttpClient mHttpClient = new DefaultHttpClient();
	
	// urls
	List<String> mContentUrls;
	
	public static RedditDataModel getInstance()
	{
		if (sInstance == null) {
			sInstance = new RedditDataModel();
		}
		
		return sInstance;
	}
	
	public RedditDataModel() {
		
	}
	
	public List<String> getContentUrls() {
		return mContentUrls;
	}
	
	public void fetchContent() throws IOException
	{
		List<String> urls = new ArrayList<String>();
		// The URL comes from the "reddit.url" system property, falling back to the built-in feed
		// address.
		HttpGet getData = new HttpGet(System.getProperty("reddit.url",
				"http://comics-feed.example/reddit/webcomics"));
		try {
            HttpResponse getResponse = mHttpClient.execute(getData);
            final String response = EntityUtils.toString(getResponse.getEntity());
            getResponse.getEntity().consumeContent();

            JSONArray postArray = new JSONArray(response);
            for (int i = 0; i < postArray.length(); i++) {
              // A post without a string "contentUrl" is skipped, and the remaining posts are still
              // collected.
              try {
                String url = postArray.getJSONObject(i).getString("contentUrl");
                urls.add(url);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          } catch (ClientProtocolException e) {
            e.printStackTrace();
          } catch (JSONException e) {
            e.printStackTrace();
          } 
		
		// Protocol or JSON errors still replace the list, possibly with an empty one, while an
		// IOException propagates and keeps the previous list.
		mContentUrls = urls;
	}
}
