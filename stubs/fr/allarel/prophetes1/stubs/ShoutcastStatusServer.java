package fr.allarel.prophetes1.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for a Shoutcast server, for tests and tries, since none can be had here. It listens on
 * a free loopback port and answers "/7.html" with the one-line status page made from the values it
 * was started with; it serves no audio.
 */
public final class ShoutcastStatusServer {
	private final HttpServer server;

	/**
	 * Starts serving the status of one stream; streamStatus is 1 while a source feeds the stream.
	 */
	public ShoutcastStatusServer(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) throws IOException {
		final byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + currentListeners + "," + streamStatus + "," + peakListeners + "," + maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>").getBytes("UTF-8");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, page.length);
				OutputStream out = exchange.getResponseBody();
				out.write(page);
				out.close();
			}
		});
		server.start();
	}

	/** The uri of the stream whose status this server publishes, as a track would name it. */
	public String streamUri() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/stream";
	}

	public void stop() {
		server.stop(0);
	}
}
