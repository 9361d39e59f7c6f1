/*
 * Runs the table against a PersonDataServer on port 3004 that serves the resource XML records and
 * prints each log message it gets. Before each test System.out is swapped for a buffer, so the
 * tests can check what the table and the server print. That covers a person fetched from the
 * server when the caches lack it, log messages, and the map client connecting and leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataServerTest {

	TouchTable_Simulator_1024 s;
	PersonDataServer server;
	PrintStream console = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		s = Table.clear();
		server = new PersonDataServer(new File("src/main/resources/data/xml"), 3004);
		// Set after the server's start line, so the buffer holds only what the test itself causes.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void stopServer() {
		System.setOut(console);
		server.stop();
	}

	@Test
	public void personMissingFromTheCachesComesFromTheServer() throws Exception {
		TouchTable_Simulator_1024.DataProvider d = s.dataProvider;
		// Dropping 1439 from both caches makes the table fetch it from the server; the finally
		// block puts the records back for the other tests.
		Object friends = d.people_friends.remove(1439);
		Object details = d.people_details.remove(1439);
		try {
			Table.key('0');
			assertEquals("Emil Hartung", Table.person(1439).label);
			Table.key('1');
			assertNotNull(Table.person(5003));
			Table.frames(30);
			TouchTable_Simulator_1024.Person hartung = Table.person(1439);
			Table.mouse(MouseEvent.MOUSE_PRESSED, hartung.p.position().x(), hartung.p.position().y());
			TouchTable_Simulator_1024.HistoryItem item = (TouchTable_Simulator_1024.HistoryItem) s.panel.history.get(0);
			assertTrue(((TouchTable_Simulator_1024.PersonPanel) item.panel).tpSummary.t.replace('\n', ' ').startsWith("Emil Hartung arbeitete als Architekt"));
			Table.mouse(MouseEvent.MOUSE_RELEASED, 0, 0);
			assertTrue(printed.toString(), printed.toString().contains("xml-info from server for 1439"));
		}
		finally {
			d.people_friends.put(1439, friends);
			d.people_details.put(1439, details);
		}
	}

	@Test
	public void logMessagesReachTheServerWhileItRuns() throws Exception {
		assertTrue(s.logMessage2Server("touchtable_win", "notice", "test & check", 5));
		assertTrue(printed.toString().contains("log: app=touchtable_win&type=notice&subtype=test & check&data=5.0"));
		server.stop();
		// Once the server is stopped, the same call returns false.
		assertFalse(s.logMessage2Server("touchtable_win", "notice", "test", 0));
	}

	@Test
	public void mapClientConnectingAndLeavingIsLogged() throws Exception {
		try (Socket map = new Socket("localhost", 9001)) {
			Table.waitFor(() -> printed.toString().contains("subtype=connected to flashclient"));
		}
		Table.waitFor(() -> printed.toString().contains("type=error&subtype=flashclient disconnected"));
	}
}
