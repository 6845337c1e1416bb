/*
 * Stand-in for the Feedly v3 API and the Reddit web-comics feed, which can't be reached from this
 * machine: a JDK HttpServer on a loopback port. Its catalogue is the app's bundled
 * topWebComics.json; each feed has generated comics, each with a small PNG of its own.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyStandIn implements HttpHandler {
	/** Comics per feed, newest first, served PAGE_SIZE at a time. */
	public static final int COMICS = 30;
	public static final int PAGE_SIZE = 10;

	private final HttpServer mServer;
	private final JSONArray mFeeds;

	/** Serves on the given loopback port; 0 takes a free one. */
	public FeedlyStandIn(int port) throws IOException, JSONException {
		mFeeds = new JSONObject(new String(Files.readAllBytes(
				Paths.get("src/main/assets/topWebComics.json")), "UTF-8")).getJSONArray("results");
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	private String root() {
		return "http://" + mServer.getAddress().getHostString() + ":"
				+ mServer.getAddress().getPort() + "/";
	}

	/** The value for the feedly.url setting. */
	public String apiUrl() {
		return root() + "v3/";
	}

	/** The value for the reddit.url setting. */
	public String redditUrl() {
		return root() + "reddit/webcomics";
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		Object body = null;
		byte[] image = null;
		try {
			if (path.startsWith("/v3/streams/") && path.endsWith("/contents")) {
				body = stream(URLDecoder.decode(path.substring(12, path.length() - 9), "UTF-8"),
						param(query, "continuation"));
			} else if (path.equals("/v3/search/feeds")) {
				body = search(param(query, "q"));
			} else if (path.startsWith("/v3/entries/")) {
				body = entry(path.substring(12));
			} else if (path.equals("/reddit/webcomics")) {
				body = posts();
			} else if (path.startsWith("/images/") && path.endsWith(".png")) {
				JSONObject entry = entry(path.substring(8, path.length() - 4));
				if (entry != null && entry.has("visual")) {
					image = png(path);
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = image != null ? image : (body != null ? body : "{}").toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", image != null ? "image/png" : "application/json");
		exchange.sendResponseHeaders(body != null || image != null ? 200 : 404, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String param(String query, String name) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	/** One page of a feed's comics, newest first; the continuation is where the next page starts. */
	private JSONObject stream(String feedId, String continuation) throws JSONException {
		JSONObject page = new JSONObject();
		JSONArray items = new JSONArray();
		for (int feed = 0; feed < mFeeds.length(); feed++) {
			if (mFeeds.getJSONObject(feed).getString("feedId").equals(feedId)) {
				int start = continuation == null ? 0 : Integer.parseInt(continuation);
				// Pages here are always PAGE_SIZE comics and any count parameter is ignored,
				// unlike Feedly, whose count parameter sets the page size.
				int end = Math.min(start + PAGE_SIZE, COMICS);
				for (int n = start; n < end; n++) {
					items.put(entry(feed + "-" + n));
				}
				if (end < COMICS) {
					// This continuation is just the index of the next comic. Feedly's is an opaque
					// token that clients only pass back unchanged.
					page.put("continuation", String.valueOf(end));
				}
			}
		}
		return page.put("items", items);
	}

	private JSONObject search(String q) throws JSONException {
		JSONArray results = new JSONArray();
		for (int feed = 0; feed < mFeeds.length(); feed++) {
			JSONObject f = mFeeds.getJSONObject(feed);
			if (q != null && f.getString("title").toLowerCase().contains(q.toLowerCase())) {
				results.put(f);
			}
		}
		return new JSONObject().put("results", results);
	}

	/**
	 * Entry "feed-n" is the feed's n-th newest item. Every tenth item, counted from an offset that
	 * differs by feed, is a text post with no image.
	 */
	private JSONObject entry(String id) throws JSONException {
		String[] parts = id.split("-");
		try {
			int feed = Integer.parseInt(parts[0]);
			int n = Integer.parseInt(parts[1]);
			if (parts.length != 2 || feed < 0 || feed >= mFeeds.length() || n < 0 || n >= COMICS) {
				return null;
			}
			String title = mFeeds.getJSONObject(feed).getString("title");
			JSONObject entry = new JSONObject().put("id", id);
			if ((n + feed) % 10 == 0) {
				return entry.put("title", title + ": news");
			}
			return entry.put("title", title + " #" + (COMICS - n))
					.put("visual", new JSONObject().put("url", root() + "images/" + id + ".png"));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The Reddit feed: one post for each feed's newest item, linking its image if it has one. */
	private JSONArray posts() throws JSONException {
		JSONArray posts = new JSONArray();
		for (int feed = 0; feed < mFeeds.length(); feed++) {
			JSONObject entry = entry(feed + "-0");
			JSONObject post = new JSONObject().put("title", entry.getString("title"));
			if (entry.has("visual")) {
				post.put("contentUrl", entry.getJSONObject("visual").getString("url"));
			}
			posts.put(post);
		}
		return posts;
	}

	/** A plain image whose colour comes from its path, so each comic looks different. */
	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.7f, 0.8f)));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
