/*
 * Stand-in for the photo-album web service, which cannot be had here: a small HTTP server on this
 * machine that serves, from a folder laid out as folder/<user>/<album>/<image>,
 *   feed/api/user/<user>                a user's albums (an Atom feed, each with its feed link)
 *   feed/api/user/<user>/album/<album>  an album's photos, with media:content and media:thumbnail
 *   image/<user>/<album>/[s<N>/]<image> an image, scaled down so its longer side is N (s0: as is)
 * Start it with: PhotoServer <folder> [port]; it prints its root, which the client takes from the
 * system property picasa.root.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class PhotoServer {

	private static final int[] THUMBNAIL_SIZES = { 72, 144, 288 };

	private final File folder;
	private final HttpServer server;

	public PhotoServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getRoot() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
		for (int i = 0; i < path.length; ++i)
			path[i] = URLDecoder.decode(path[i], "UTF-8");
		byte[] body = null;
		String type = "application/atom+xml; charset=UTF-8";
		if (path.length == 4 && path[0].equals("feed"))
			body = userFeed(path[3]);
		else if (path.length == 6 && path[0].equals("feed") && path[4].equals("album"))
			body = albumFeed(path[3], path[5]);
		else if ((path.length == 4 || path.length == 5) && path[0].equals("image")) {
			body = image(new File(folder, path[1] + "/" + path[2] + "/" + path[path.length - 1]),
					path.length == 5 ? Integer.parseInt(path[3].substring(1)) : 0);
			type = "image/" + format(path[path.length - 1]);
		}

		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private byte[] userFeed(String user) throws IOException {
		File[] albums = sorted(new File(folder, user), true);
		if (albums == null)
			return null;

		StringBuilder feed = feedStart();
		for (File album : albums) {
			feed.append("<entry><title>").append(xml(album.getName())).append("</title>")
					.append("<link rel='http://schemas.google.com/g/2005#feed' href='")
					.append(getRoot()).append("feed/api/user/").append(url(user)).append("/album/").append(url(album.getName()))
					.append("'/></entry>\n");
		}
		return feedEnd(feed);
	}

	private byte[] albumFeed(String user, String album) throws IOException {
		File[] images = sorted(new File(folder, user + "/" + album), false);
		if (images == null)
			return null;

		StringBuilder feed = feedStart();
		for (File image : images) {
			BufferedImage size = ImageIO.read(image);
			if (size == null)
				continue;
			String base = getRoot() + "image/" + url(user) + "/" + url(album) + "/";
			feed.append("<entry><title>").append(xml(image.getName())).append("</title><media:group>")
					.append("<media:content url='").append(base).append(url(image.getName())).append("'/>");
			for (int side : THUMBNAIL_SIZES) {
				float scale = Math.min(1.0f, (float) side / Math.max(size.getWidth(), size.getHeight()));
				feed.append("<media:thumbnail url='").append(base).append("s").append(side).append("/").append(url(image.getName()))
						.append("' width='").append(Math.round(size.getWidth() * scale))
						.append("' height='").append(Math.round(size.getHeight() * scale)).append("'/>");
			}
			feed.append("</media:group></entry>\n");
		}
		return feedEnd(feed);
	}

	private static byte[] image(File file, int side) throws IOException {
		if (!file.isFile())
			return null;
		if (side == 0)
			return Files.readAllBytes(file.toPath());

		BufferedImage image = ImageIO.read(file);
		float scale = Math.min(1.0f, (float) side / Math.max(image.getWidth(), image.getHeight()));
		BufferedImage scaled = new BufferedImage(Math.max(1, Math.round(image.getWidth() * scale)),
				Math.max(1, Math.round(image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, format(file.getName()), out);
		return out.toByteArray();
	}

	private static File[] sorted(File dir, boolean directories) {
		File[] files = dir.listFiles(f -> f.isDirectory() == directories);
		if (files != null)
			Arrays.sort(files);
		return files;
	}

	private static String format(String name) {
		return name.toLowerCase().endsWith(".png") ? "png" : "jpeg";
	}

	private static StringBuilder feedStart() {
		// The feed and its entries carry no id or updated element, though RFC 4287 requires both
		// in an Atom feed.
		return new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'>\n");
	}

	private static byte[] feedEnd(StringBuilder feed) {
		return feed.append("</feed>\n").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	private static String url(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}

	public static void main(String[] args) throws IOException {
		PhotoServer server = new PhotoServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Serving " + args[0] + " at " + server.getRoot());
	}
}
