// Replacement for Processing 1.x's net library (see Server): one connected client of a Server.
package processing.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class Client implements Runnable {

	Server server;
	Socket socket;
	LinkedBlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();

	Client(Server server, Socket socket) {
		this.server = server;
		this.socket = socket;
		Thread thread = new Thread(this, "Client " + ip());
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		try {
			InputStream in = socket.getInputStream();
			int b;
			while ((b = in.read()) != -1) received.add(b);
		}
		catch (IOException e) {
		}
		close();
	}

	void close() {
		try {
			socket.close();
		}
		catch (IOException e) {
		}
		server.disconnect(this);
	}

	public String ip() {
		return socket.getInetAddress().getHostAddress();
	}

	/** The next byte received, or -1 when there is none. */
	public int read() {
		Integer b = received.poll();
		return b == null ? -1 : b;
	}
}
