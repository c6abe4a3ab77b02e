package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the stations' radio server (a SHOUTcast server and a file host), which cannot be
 * had here. It serves, on 127.0.0.1 only, what stubs/radio/server.properties sets out:
 * /stream, the live stream (its file over and over); /7.html, the SHOUTcast status page; and
 * /files/NAME, the files in stubs/radio/files.
 */
public final class RadioServer
{
	private RadioServer()
	{
	}

	/** Runs the server until the process ends: java radioserver.RadioServer [stubs/radio]. */
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(new File(args.length > 0 ? args[0] : "stubs/radio"));
		System.out.println("Radio server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server on the port that server.properties in dir names. */
	public static HttpServer start(final File dir) throws IOException
	{
		final Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dir, "server.properties")))
		{
			settings.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		HttpServer server = HttpServer.create(
			new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port"))), 0);
		// A key missing from server.properties leaves its field empty, where a SHOUTcast server
		// always fills every field.
		server.createContext("/7.html", exchange -> {
			String[] keys = {"listeners", "online", "peak", "max", "unique", "bitrate", "song"};
			StringBuilder fields = new StringBuilder();
			for (String key : keys)
				fields.append(fields.length() > 0 ? "," : "").append(settings.getProperty("status." + key, ""));
			send(exchange, "text/html", ("<html><body>" + fields + "</body></html>").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/files/", exchange -> {
			File file = new File(dir, exchange.getRequestURI().getPath().substring(1));
			if (!file.isFile() || file.getName().startsWith("."))
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, "audio/mpeg", Files.readAllBytes(file.toPath()));
		});
		server.createContext("/stream", exchange -> {
			byte[] audio = Files.readAllBytes(new File(dir, settings.getProperty("stream.file")).toPath());
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Unlike a SHOUTcast server, this answers with a plain chunked HTTP 200 carrying no
			// icy- headers, and never mixes song metadata into the audio.
			exchange.sendResponseHeaders(200, 0);
			// A live stream has no end; this one stops after ten minutes of audio or when the
			// listener goes.
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = 0; i < 600; i++)
					out.write(audio);
			}
			catch (IOException listenerGone)
			{
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		send(exchange, 200, type, body);
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
