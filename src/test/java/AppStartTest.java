/*
 * Checks that a started table has its person and relationship caches loaded, the idle tutorial due
 * and the map client port open, and that a DataProvider built with port 9002 listens there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

public class AppStartTest {

	@Test
	public void startsWithCachesLoadedAndMapClientPortOpen() throws Exception {
		TouchTable_Simulator_1024 s = Table.start();
		TouchTable_Simulator_1024.DataProvider d = s.dataProvider;
		assertEquals("Clara Vogt", d.getLabel(d.fiducial2ibh_id(1))[0]);
		assertEquals("ist befreundet mit", d.relationship_types.get("1"));
		try (Socket client = new Socket("localhost", 9001)) {
			assertTrue(client.isConnected());
		}
		// nobody has touched the table yet: the idle tutorial shows
		assertTrue(s.idleTimer >= s.resetTime);
	}

	@Test
	public void mapClientServerListensOnTheConfiguredDataPort() throws Exception {
		TouchTable_Simulator_1024 s = Table.start();
		// Built on the animation thread; the finally block stops its map client server even when
		// connecting fails.
		TouchTable_Simulator_1024.DataProvider d = Table.on(() -> s.new DataProvider(s, 9002));
		try (Socket client = new Socket("localhost", 9002)) {
			assertTrue(client.isConnected());
		}
		finally {
			d.flashServer.stop();
		}
	}
}
