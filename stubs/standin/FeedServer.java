/*
 * Stand-in for the picture feeds' servers, which no machine here reaches: the Flickr public feed,
 * the 500px feeds and the hosts of their pictures. It is an HTTP proxy on this machine; the app's
 * URLs stay as they are and Java's http.proxyHost / http.proxyPort settings point its connections
 * here (proxyHere). Each feed fetch lists freshly made pictures of varied sizes, and each picture
 * URL answers a real JPEG of its listed size; a dropped picture redirects to the host's
 * "photo unavailable" picture.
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
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class FeedServer implements HttpHandler {

	static final String FLICKR_FEED = "http://api.flickr.com/services/feeds/photos_public.gne";
	static final String UNAVAILABLE = "/images/photo_unavailable.gif";

	private final HttpServer server;
	private final Random random = new Random();
	private final AtomicInteger lastId = new AtomicInteger(1000);
	// each picture URL that a feed has listed, with its width and height
	private final Map<String, int[]> pictures = new ConcurrentHashMap<>();
	private final Set<String> dropped = ConcurrentHashMap.newKeySet();

	public FeedServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Points this JVM's HTTP connections at the stand-in. */
	public void proxyHere() {
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	/** From now on the picture answers as one that its host no longer has. */
	public void drop(String pictureURL) {
		dropped.add(pictureURL);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String url = "http://" + host + uri.getPath();
		if (url.equals(FLICKR_FEED)) {
			send(exchange, 200, "application/rss+xml", flickrFeed().getBytes(StandardCharsets.UTF_8));
		} else if (url.matches("http://feed\\.500px\\.com/500px-(fresh|upcoming|editors|best)")) {
			send(exchange, 200, "application/rss+xml", feed500px().getBytes(StandardCharsets.UTF_8));
		} else if (uri.getPath().equals(UNAVAILABLE)) {
			send(exchange, 200, "image/gif", image(500, 374, "gif"));
		} else if (dropped.contains(url)) {
			exchange.getResponseHeaders().set("Location", "http://" + host + UNAVAILABLE);
			send(exchange, 302, "text/plain", new byte[0]);
		} else if (pictures.containsKey(url)) {
			int[] size = pictures.get(url);
			send(exchange, 200, "image/jpeg", image(size[0], size[1], "jpg"));
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	// RSS 2.0 with 20 new pictures whose longer side is 500 to 1024 pixels, either way round
	private String flickrFeed() {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
				+ "<title>Uploads from everyone</title>\n");
		for (int i = 0; i < 20; i++) {
			int id = lastId.incrementAndGet();
			int longer = 500 + random.nextInt(525), shorter = longer / 2 + random.nextInt(longer / 2 + 1);
			boolean portrait = random.nextBoolean();
			int width = portrait ? shorter : longer, height = portrait ? longer : shorter;
			String url = "http://farm" + (1 + random.nextInt(9)) + ".staticflickr.com/" + id + "_b.jpg";
			pictures.put(url, new int[] {width, height});
			rss.append("<item><title>Picture ").append(id).append("</title>")
					.append("<media:content url=\"").append(url).append("\" type=\"image/jpeg\" height=\"")
					.append(height).append("\" width=\"").append(width).append("\"/></item>\n");
		}
		return rss.append("</channel></rss>\n").toString();
	}

	// RSS 2.0 with 10 new pictures, each shown in its description by the 3.jpg (small) form,
	// while the host serves the 4.jpg (large) form too
	private String feed500px() {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<rss version=\"2.0\"><channel><title>500px</title>\n");
		for (int i = 0; i < 10; i++) {
			int id = lastId.incrementAndGet();
			int width = 600 + random.nextInt(400), height = 400 + random.nextInt(600);
			String url = "http://pcdn.500px.net/" + id + "/" + Integer.toHexString(random.nextInt()) + "/";
			pictures.put(url + "3.jpg", new int[] {width / 3, height / 3});
			pictures.put(url + "4.jpg", new int[] {width, height});
			rss.append("<item><title>Photo ").append(id).append("</title><description><![CDATA[<img src=\"")
					.append(url).append("3.jpg\"><p>A photo</p>]]></description></item>\n");
		}
		return rss.append("</channel></rss>\n").toString();
	}

	// A picture of one random colour
	private byte[] image(int width, int height, String format) throws IOException {
		// Each picture is a single flat random colour at the listed size, whereas the real hosts
		// serve photographs, so only its size and format can be checked.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(random.nextInt(0x1000000)));
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getRequestBody().readAllBytes();
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
