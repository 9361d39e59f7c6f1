// Replacement for Processing 1.x's net library (not served; the served 3.x one needs Processing 2+):
// a TCP server that tells the sketch of each client through serverEvent and disconnectEvent.
package processing.net;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;

import processing.core.PApplet;

public class Server implements Runnable {

	PApplet parent;
	ServerSocket server;
	ArrayList<Client> clients = new ArrayList<Client>();

	public Server(PApplet parent, int port) {
		this.parent = parent;
		try {
			server = new ServerSocket(port);
			Thread thread = new Thread(this, "Server " + port);
			thread.setDaemon(true);
			thread.start();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Client client = new Client(this, server.accept());
				synchronized (clients) {
					clients.add(client);
				}
				call("serverEvent", new Class[] {Server.class, Client.class}, this, client);
			}
			catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Calls the sketch's handler of that name, if it has one. */
	void call(String name, Class[] types, Object... args) {
		try {
			Method m = parent.getClass().getMethod(name, types);
			m.invoke(parent, args);
		}
		catch (NoSuchMethodException e) {
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	void disconnect(Client client) {
		synchronized (clients) {
			if (!clients.remove(client)) return;
		}
		call("disconnectEvent", new Class[] {Client.class}, client);
	}

	public void write(String data) {
		write(data.getBytes());
	}

	public void write(int data) {
		write(new byte[] {(byte) data});
	}

	void write(byte[] bytes) {
		Client[] all;
		synchronized (clients) {
			all = clients.toArray(new Client[0]);
		}
		for (Client c : all) {
			try {
				c.socket.getOutputStream().write(bytes);
				c.socket.getOutputStream().flush();
			}
			catch (IOException e) {
				c.close();
			}
		}
	}

	public void stop() {
		try {
			server.close();
		}
		catch (IOException e) {
		}
		Client[] all;
		synchronized (clients) {
			all = clients.toArray(new Client[0]);
		}
		for (Client c : all) c.close();
	}
}
