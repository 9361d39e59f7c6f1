// Stand-in for the person data server (DataProvider.SERVER, not to be had): serves the person records
// of cache_people.xml and cache_people_details.xml in a folder, and prints each log message it gets.
// Run: java stubs/PersonDataServer.java FOLDER [PORT]   (port 3004 when none is given)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PersonDataServer {

	HashMap<String, Element> people = new HashMap<String, Element>();
	HashMap<String, Element> details = new HashMap<String, Element>();
	HttpServer server;

	public PersonDataServer(File folder, int port) throws Exception {
		read(new File(folder, "cache_people.xml"), people);
		read(new File(folder, "cache_people_details.xml"), details);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/touchtable/", this::handle);
		server.start();
		System.out.println("serving " + people.size() + " people and " + details.size() + " details on port " + port);
	}

	/** Keeps each child of the file's root element under its id; a missing file adds none. */
	static void read(File file, HashMap<String, Element> into) throws Exception {
		if (!file.exists()) return;
		NodeList children = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element) into.put(((Element) n).getAttribute("id"), (Element) n);
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String kind = path.length > 2 ? path[2] : "";
		String id = path.length > 3 ? path[3] : "";
		Element found = null;
		if (kind.equals("short_info") || kind.equals("friends")) found = people.get(id);
		else if (kind.equals("info")) found = details.get(id);
		else if (kind.equals("log")) {
			System.out.println("log: " + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
			answer(exchange, 200, "ok");
			return;
		}
		if (found == null) answer(exchange, 404, "not found");
		else answer(exchange, 200, toXml(found));
	}

	static String toXml(Element e) {
		try {
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(out));
			return out.toString();
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new PersonDataServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 3004);
	}
}
