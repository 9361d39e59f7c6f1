// Replacement for TUIO.TuioProcessing (the served one needs Processing 2+): starts the served
// TuioClient on the given UDP port and hands each of its calls on to the sketch's handlers.
package TUIO;

import java.lang.reflect.Method;
import java.util.Vector;

import processing.core.PApplet;

public class TuioProcessing implements TuioListener {

	PApplet parent;
	TuioClient client;

	public TuioProcessing(PApplet parent, int port) {
		this.parent = parent;
		client = new TuioClient(port);
		client.addTuioListener(this);
		client.connect();
	}

	void call(String name, Class type, Object arg) {
		try {
			Method m = parent.getClass().getMethod(name, type);
			m.invoke(parent, arg);
		}
		catch (NoSuchMethodException e) {
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addTuioObject(TuioObject tobj) { call("addTuioObject", TuioObject.class, tobj); }
	public void updateTuioObject(TuioObject tobj) { call("updateTuioObject", TuioObject.class, tobj); }
	public void removeTuioObject(TuioObject tobj) { call("removeTuioObject", TuioObject.class, tobj); }
	public void addTuioCursor(TuioCursor tcur) { call("addTuioCursor", TuioCursor.class, tcur); }
	public void updateTuioCursor(TuioCursor tcur) { call("updateTuioCursor", TuioCursor.class, tcur); }
	public void removeTuioCursor(TuioCursor tcur) { call("removeTuioCursor", TuioCursor.class, tcur); }
	/**
	 * Blob events are dropped here, whereas the TUIO library's TuioProcessing passes them on to
	 * the sketch's addTuioBlob, updateTuioBlob and removeTuioBlob.
	 */
	public void addTuioBlob(TuioBlob tblb) { }
	public void updateTuioBlob(TuioBlob tblb) { }
	public void removeTuioBlob(TuioBlob tblb) { }
	public void refresh(TuioTime bundleTime) { call("refresh", TuioTime.class, bundleTime); }

	public Vector getTuioObjects() {
		return client.getTuioObjects();
	}

	public Vector getTuioCursors() {
		return client.getTuioCursors();
	}
}
