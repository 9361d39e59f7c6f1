// Test helper: starts the table once, as main does, and gives it input the way the program gets it:
// AWT key and mouse events, TUIO bundles on its UDP port, a map client on port 9001.

import static org.junit.Assert.fail;

import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortOut;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class Table {

	static TouchTable_Simulator_1024 sketch;
	static OSCPortOut tuio;
	static int fseq = 1;
	static ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<FutureTask<?>>();

	/** Registered with the sketch: runs the queued tasks on its animation thread before each frame. */
	public static class Runner {
		public void pre() {
			FutureTask<?> task;
			while ((task = tasks.poll()) != null) task.run();
		}
	}

	static synchronized TouchTable_Simulator_1024 start() throws Exception {
		if (sketch == null) {
			TouchTable_Simulator_1024.main(new String[0]);
			waitFor(() -> find(Frame.getFrames()) != null && find(Frame.getFrames()).frameCount > 2);
			sketch = find(Frame.getFrames());
			sketch.registerPre(new Runner());
			tuio = new OSCPortOut(InetAddress.getLoopbackAddress(), 3333);
		}
		return sketch;
	}

	static TouchTable_Simulator_1024 find(Component[] components) {
		for (Component c : components) {
			if (c instanceof TouchTable_Simulator_1024) return (TouchTable_Simulator_1024) c;
			if (c instanceof Container) {
				TouchTable_Simulator_1024 s = find(((Container) c).getComponents());
				if (s != null) return s;
			}
		}
		return null;
	}

	/** Empties the table: no TUIO objects or cursors, persons, panels, tooltips or input time. */
	static TouchTable_Simulator_1024 clear() throws Exception {
		start();
		objects(new int[0]);
		cursors(new int[0]);
		waitFor(() -> sketch.tuioClient.getTuioObjects().isEmpty() && sketch.tuioClient.getTuioCursors().isEmpty());
		return on(() -> {
			for (Object p : new ArrayList<Object>(sketch.network.people)) ((TouchTable_Simulator_1024.Person) p).remove();
			sketch.panel.removeAll();
			sketch.tooltips.clear();
			sketch.selectedPeople.clear();
			sketch.idleTimer = 0;
			return sketch;
		});
	}

	/** The person of that id on the table, or null. */
	static TouchTable_Simulator_1024.Person person(int ibh_id) throws Exception {
		return on(() -> {
			int i = sketch.network.personExistsByIbhID(ibh_id);
			return i < 0 ? null : (TouchTable_Simulator_1024.Person) sketch.network.people.get(i);
		});
	}

	/** Runs c on the sketch's animation thread, between two frames. */
	static <T> T on(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		tasks.add(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("condition not met within 10 s");
	}

	static void frames(int n) throws Exception {
		int end = sketch.frameCount + n;
		waitFor(() -> sketch.frameCount >= end);
	}

	static void key(char c) throws Exception {
		key(c, KeyEvent.getExtendedKeyCodeForChar(c));
	}

	static void key(char c, int code) throws Exception {
		sketch.dispatchEvent(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
		sketch.dispatchEvent(new KeyEvent(sketch, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, c));
		frames(2);
	}

	/** A press is preceded by the move there, as a real mouse does: Processing 1.x reads mouseX from moves. */
	static void mouse(int id, float x, float y) throws Exception {
		if (id == MouseEvent.MOUSE_PRESSED) mouse(MouseEvent.MOUSE_MOVED, x, y);
		int buttons = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(), buttons, Math.round(x), Math.round(y), 1, false, MouseEvent.BUTTON1));
		frames(2);
	}

	/** A TUIO object's set arguments: session, symbol, position (0..1) and angle. */
	static Object[] object(int session, int symbol, float x, float y, float angle) {
		return new Object[] {"set", session, symbol, x, y, angle, 0f, 0f, 0f, 0f, 0f};
	}

	static Object[] cursor(int session, float x, float y) {
		return new Object[] {"set", session, x, y, 0f, 0f, 0f};
	}

	static void objects(int[] alive, Object[]... sets) throws Exception {
		send("/tuio/2Dobj", alive, sets);
	}

	static void cursors(int[] alive, Object[]... sets) throws Exception {
		send("/tuio/2Dcur", alive, sets);
	}

	/** One TUIO frame of a profile: alive, set messages, fseq, in one bundle. */
	static void send(String profile, int[] alive, Object[]... sets) throws Exception {
		OSCBundle bundle = new OSCBundle();
		OSCMessage a = new OSCMessage(profile);
		a.addArgument("alive");
		for (int id : alive) a.addArgument(id);
		bundle.addPacket(a);
		for (Object[] set : sets) bundle.addPacket(new OSCMessage(profile, set));
		bundle.addPacket(new OSCMessage(profile, new Object[] {"fseq", fseq++}));
		tuio.send(bundle);
		Thread.sleep(100);
	}

	/** Reads what the map client got until it holds expected; the text read, zero bytes as '|'. */
	static String received(Socket client, String expected) throws Exception {
		client.setSoTimeout(200);
		InputStream in = client.getInputStream();
		StringBuilder got = new StringBuilder();
		long end = System.currentTimeMillis() + 5000;
		while (got.indexOf(expected) < 0 && System.currentTimeMillis() < end) {
			try {
				int b = in.read();
				if (b < 0) break;
				got.append(b == 0 ? '|' : (char) b);
			}
			catch (SocketTimeoutException e) {
			}
		}
		return got.toString();
	}
}
