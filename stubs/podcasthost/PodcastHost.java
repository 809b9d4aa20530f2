package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A stand-in for the podcast publisher's server, for runs and tests. It serves the podcast feeds
 * (RSS 2.0 with enclosures) and short audio files found in a folder over HTTP on 127.0.0.1 only.
 * In feed files (.xml) the placeholder {host} is replaced by http://127.0.0.1:&lt;port&gt;, so the
 * enclosure URLs follow the port setting.
 * <p>
 * By hand: {@code java -Dpodcasthost.port=8765 -Dpodcasthost.root=stubs/podcasthost/www podcasthost.PodcastHost}
 * (both properties are optional; the defaults are shown).
 */
public class PodcastHost
{
	/** Placeholder in feed files for the address of this host. */
	private static final String HOST_PLACEHOLDER = "{host}";

	private final HttpServer server;
	private final Path root;

	private PodcastHost(HttpServer server, File root)
	{
		this.server = server;
		this.root = root.toPath().toAbsolutePath().normalize();
	}

	/**
	 * Starts a host on 127.0.0.1 that serves the files under root.
	 *
	 * @param port the port to bind, or 0 for any free port (see {@link #port()})
	 * @param root the folder whose files are served
	 * @return the running host
	 */
	public static PodcastHost start(int port, File root) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		PodcastHost host = new PodcastHost(server, root);
		server.createContext("/", host::serve);
		server.start();
		return host;
	}

	/**
	 * @return the port the host listens on
	 */
	public int port()
	{
		return server.getAddress().getPort();
	}

	/**
	 * Stops the host at once.
	 */
	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Answers one request with the file its path names, or 404 when there is no such file.
	 */
	private void serve(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
			if (!Files.isRegularFile(file))
			{
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
				return;
			}
			String name = file.getFileName().toString();
			byte[] body = Files.readAllBytes(file);
			if (name.endsWith(".xml"))
			{
				body = new String(body, StandardCharsets.UTF_8)
						.replace(HOST_PLACEHOLDER, "http://127.0.0.1:" + port())
						.getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(name));
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
		finally
		{
			exchange.close();
		}
	}

	/**
	 * @return the Content-Type for a file name, by its extension
	 */
	private static String contentType(String name)
	{
		if (name.endsWith(".xml"))
		{
			return "application/rss+xml";
		}
		if (name.endsWith(".wav"))
		{
			return "audio/wav";
		}
		if (name.endsWith(".mp3"))
		{
			return "audio/mpeg";
		}
		if (name.endsWith(".html"))
		{
			return "text/html";
		}
		return "application/octet-stream";
	}

	/**
	 * Starts the host with the system properties podcasthost.port (default 8765) and podcasthost.root
	 * (default stubs/podcasthost/www, relative to the project folder) and runs until the process ends.
	 */
	public static void main(String[] args) throws Exception
	{
		int port = Integer.getInteger("podcasthost.port", 8765);
		File root = new File(System.getProperty("podcasthost.root", "stubs/podcasthost/www"));
		PodcastHost host = start(port, root);
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("Podcast host: serving " + root.getAbsolutePath() + " on http://127.0.0.1:" + host.port() + "/");
		Thread.currentThread().join();
	}
}
