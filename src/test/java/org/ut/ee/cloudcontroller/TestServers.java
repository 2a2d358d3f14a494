package org.ut.ee.cloudcontroller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;

// small servers the tests talk to in place of the statistics agent, memcached and nginx
public class TestServers {
	/**
	 * Taken from the basedir system property; if that property is unset, new File(null) throws and
	 * the class fails to load.
	 */
	public static final File PROJECT = new File(System.getProperty("basedir"));
	public static final String CREDENTIAL = new File(PROJECT, "stubs/ec2/credential").getAbsolutePath();

	// answers each request (lines up to a blank one, or memcached's "stats") with the text, then closes
	public static ServerSocket serve(String ip, int port, Supplier<String> answer) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(ip));
		Thread thread = new Thread(() -> {
			// Closing the server makes accept throw; the empty catch then lets the loop test
			// isClosed and end.
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads until end of stream, a blank line ending HTTP-style headers, or
					// memcached's single stats line, so no client is answered before it has sent
					// its request.
					String line;
					while ((line = in.readLine()) != null && !line.isEmpty() && !line.equals("stats"));
					// The supplier is called once per connection, which lets stepping or counting
					// answers change from one request to the next.
					socket.getOutputStream().write(answer.get().getBytes());
				} catch (IOException e) { }
			}
		});
		// A daemon thread, so a leftover accept loop never keeps the test JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	// nginx's status page with the request counter
	public static HttpServer nginxStatus(String ip, int port, AtomicLong requests) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(ip, port), 0);
		server.createContext("/nginx_status", exchange -> {
			// The same counter fills the accepts, handled and requests columns.
			byte[] page = ("Active connections: 1\nserver accepts handled requests\n " + requests + " " + requests + " " + requests + "\nReading: 0 Writing: 1 Waiting: 0\n").getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		return server;
	}

	// the statistics agent's answer
	public static String agentAnswer(long received, long sent, long read, long written) {
		// Only the disk and network figures vary per call; CPU, memory and the rest are fixed, and
		// LAST is the current time.
		return "CPU: 90.00 1.00 0.00 0.00 4.00 5.00\nMEM: 800 200 10 20 300 700 300\nHD: sda " + read + " " + written + "\n"
			+ "NET: " + received + " " + sent + "\nLOAD: 0.50 0.40 0.30\nPS: 101\nAPACHE: 11\nSERVER: 2.5 3 7 1000\nLAST: " + System.currentTimeMillis() + "\n";
	}

	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes());
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
