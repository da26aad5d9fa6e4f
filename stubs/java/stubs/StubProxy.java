/*
 * Runs a loopback HTTP proxy whose accept thread gives each connection its own daemon thread.
 * serve reads one request, answers a CONNECT with 200 and wraps the socket in TLS using the
 * keystore's key for every host, then reads the inner request. answer passes the request to the
 * handler registered for its host, giving 502 when there is none and 500 when the handler throws.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the network: an HTTP proxy on 127.0.0.1 that the JVM's proxy settings
 * (http.proxyHost / https.proxyHost, see pom.xml) send every request of the app to. It hands each
 * request to the stand-in server registered for its host; https is answered through CONNECT with
 * the self-signed key in stubs/stub.p12 (made for *.example and *.vendor.example).
 */
public class StubProxy {
	public static final int PORT = Integer.getInteger("http.proxyPort", 18080);

	public static class Request {
		public String method;
		public String host;
		public String path;
		public String query;
		public Map<String, String> headers = new LinkedHashMap<String, String>();
		public byte[] body;

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public static class Response {
		public int status;
		public String contentType;
		public byte[] body;

		public Response(int status, String contentType, String body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}
	}

	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	private static final Map<String, Handler> hosts = new ConcurrentHashMap<String, Handler>();
	private static ServerSocket server;
	private static SSLContext tls;

	public static void register(String host, Handler handler) {
		hosts.put(host.toLowerCase(Locale.ROOT), handler);
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new java.io.FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12"))) {
			keys.load(in, "stubpass".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "stubpass".toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						Thread t = new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "stub-proxy");
		accept.setDaemon(true);
		accept.start();
	}

	private static void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			Request request = read(in);
			if (request == null) {
				return;
			}
			if ("CONNECT".equals(request.method)) {
				String host = request.path.split(":")[0];
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
				ssl.setUseClientMode(false);
				socket = ssl;
				request = read(ssl.getInputStream());
				if (request == null) {
					return;
				}
				request.host = host;
			}
			write(socket.getOutputStream(), answer(request));
		} catch (Exception e) {
			System.err.println("stub proxy: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static Response answer(Request request) {
		Handler handler = request.host == null ? null : hosts.get(request.host.toLowerCase(Locale.ROOT));
		if (handler == null) {
			return new Response(502, "text/plain", "no stand-in server for " + request.host);
		}
		try {
			return handler.handle(request);
		} catch (Exception e) {
			return new Response(500, "text/plain", String.valueOf(e));
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') buf.write(c);
		}
		return c == -1 && buf.size() == 0 ? null : buf.toString("ISO-8859-1");
	}

	private static Request read(InputStream in) throws IOException {
		String first = line(in);
		if (first == null || first.isEmpty()) {
			return null;
		}
		String[] parts = first.split(" ");
		Request request = new Request();
		request.method = parts[0];
		String target = parts[1];
		for (String header; (header = line(in)) != null && !header.isEmpty(); ) {
			int colon = header.indexOf(':');
			request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
		}
		if ("CONNECT".equals(request.method)) {
			request.path = target;
			return request;
		}
		URI uri = URI.create(target);
		request.host = uri.getHost() != null ? uri.getHost() : String.valueOf(request.headers.get("host")).split(":")[0];
		request.path = uri.getRawPath();
		request.query = uri.getRawQuery();
		String length = request.headers.get("content-length");
		// Only a Content-Length body is read, so a chunked body reads as empty here, while an
		// HTTP/1.1 server decodes chunked bodies.
		request.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
		return request;
	}

	private static void write(OutputStream out, Response response) throws IOException {
		String head = "HTTP/1.1 " + response.status + " STUB\r\nContent-Type: " + response.contentType
				+ "\r\nContent-Length: " + response.body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(response.body);
		out.flush();
	}
}
