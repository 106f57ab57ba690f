// StatsServer - stand-in for the browser's stats server: takes each POST, appends its body to
// a file a person can read, prints it, and answers 200.
// Run: java stubs/StatsServer.java [port] [file]   (defaults: 8088, stats-received.txt)
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

public class StatsServer {

	public static void main(String[] args) throws Exception {

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		String file = args.length > 1 ? args[1] : "stats-received.txt";

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
				+ body.length + " bytes: " + new String(body, "UTF-8") + "\n";
			System.out.print(line);
			try (FileOutputStream out = new FileOutputStream(file, true)) {
				out.write(line.getBytes("UTF-8"));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("stats stand-in on http://localhost:" + port + "/, writing " + file);
	}
}
