/*
 * Places fiducial markers by key presses and by TUIO object bundles and checks the person network
 * each one brings up: the fixed marker person, its friends spread around it, and shared friends
 * shown once. Further tests cover removing markers, the limit of three markers with its hint, the
 * map marker's move and zoom messages, the shutdown markers, the idle reset, and the
 * empty-position and lookup helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

import processing.core.PVector;
import processing.xml.XMLElement;

public class MarkerTest {

	TouchTable_Simulator_1024 s;

	@Before
	public void clear() throws Exception {
		s = Table.clear();
	}

	static float distance(TouchTable_Simulator_1024.Person a, TouchTable_Simulator_1024.Person b) {
		return PVector.dist(new PVector(a.p.position().x(), a.p.position().y()), new PVector(b.p.position().x(), b.p.position().y()));
	}

	@Test
	public void keyPlacesMarkerPersonWithNamedFriendsAndPlaysOk() throws Exception {
		// Rewound first, so a position above zero later shows that the ok sound played for this
		// marker.
		Table.on(() -> { s.soundOk.rewind(); return null; });
		Table.key('0');
		TouchTable_Simulator_1024.Person marker = Table.person(4368);
		assertEquals(1, marker.fiducial_id);
		assertTrue(marker.p.isFixed());
		assertEquals("Emil Hartung", Table.person(1439).label);
		assertEquals("Feldmann\nAnna", Table.person(5001).labelBr);
		assertEquals(4, s.network.people.size());
		assertEquals(3, marker.friends.size());
		assertFalse(s.network.relationships.isEmpty());
		Table.waitFor(() -> s.soundOk.position() > 0);
	}

	@Test
	public void sharedFriendAppearsOnceAndVirtualPersonBecomesMarker() throws Exception {
		Table.key('0');
		TouchTable_Simulator_1024.Person hartung = Table.person(1439);
		// 1439 first comes in as a friend of marker 1, so it is virtual; key '1' turns that same
		// Person into the fixed marker 2 instead of adding another.
		assertTrue(hartung.is_virtual());
		Table.key('1');
		assertEquals(hartung, Table.person(1439));
		assertEquals(2, hartung.fiducial_id);
		assertTrue(hartung.p.isFixed());
		int weiss = 0;
		for (Object p : s.network.people) if (((TouchTable_Simulator_1024.Person) p).ibh_id == 5002) weiss++;
		assertEquals(1, weiss);
	}

	@Test
	public void networkSpreadsOutAroundItsMarker() throws Exception {
		Table.key('0');
		// After 90 frames of physics, each friend must lie 120 to 260 pixels from the marker and
		// more than 100 pixels from the next friend.
		Table.frames(90);
		TouchTable_Simulator_1024.Person marker = Table.person(4368);
		int[] friends = {1439, 5001, 5002};
		for (int i = 0; i < friends.length; i++) {
			float d = distance(marker, Table.person(friends[i]));
			assertTrue("friend at " + d, d > 120 && d < 260);
			assertTrue(distance(Table.person(friends[i]), Table.person(friends[(i + 1) % 3])) > 100);
		}
	}

	@Test
	public void tuioMarkerIsPlacedMovedTurnedAndRemoved() throws Exception {
		Table.objects(new int[] {7}, Table.object(7, 3, 0.5f, 0.5f, 0));
		Table.waitFor(() -> s.network.personExistsByFiducialID(3) >= 0);
		TouchTable_Simulator_1024.Person lorenz = Table.person(4361);
		// TUIO x 0.5 maps to 512 of 1024; the y check below expects 0.25·768 + 20 = 212, a 20
		// pixel offset.
		assertEquals(512, lorenz.p.position().x(), 0.01);
		Table.objects(new int[] {7}, Table.object(7, 3, 0.6f, 0.25f, 0));
		Table.waitFor(() -> lorenz.p.position().x() > 600);
		assertEquals(0.25f * 768 + 20, lorenz.p.position().y(), 0.01);
		TouchTable_Simulator_1024.Person before = lorenz.selectedFriend;
		// A turn of 0.03 leaves the selected friend as it was, while a turn of 0.2 changes it.
		Table.objects(new int[] {7}, Table.object(7, 3, 0.6f, 0.25f, 0.03f));
		assertEquals(before, lorenz.selectedFriend);
		Table.objects(new int[] {7}, Table.object(7, 3, 0.6f, 0.25f, 0.2f));
		assertNotEquals(before, lorenz.selectedFriend);
		Table.objects(new int[0]);
		Table.waitFor(() -> s.network.people.isEmpty() && s.network.relationships.isEmpty());
	}

	@Test
	public void markerWithoutGivenNamesOrFriendsIsPlacedAndTurned() throws Exception {
		// A record with a surname only and no friends; put returns the cached record, which the
		// finally block restores.
		Object lorenz = s.dataProvider.people_friends.put(4361, new XMLElement(new StringReader("<person id=\"4361\" full_name=\"Ida Lorenz\" surname=\"Lorenz\"/>")));
		try {
			Table.objects(new int[] {7}, Table.object(7, 3, 0.5f, 0.5f, 0));
			Table.waitFor(() -> s.network.personExistsByFiducialID(3) >= 0);
			TouchTable_Simulator_1024.Person marker = Table.person(4361);
			assertEquals("Lorenz\n", marker.labelBr);
			assertTrue(marker.friends.isEmpty());
			Table.objects(new int[] {7}, Table.object(7, 3, 0.6f, 0.5f, 0.2f));
			Table.waitFor(() -> marker.p.position().x() > 600);
			assertEquals(0.2f, marker.angle, 0);
		}
		finally {
			s.dataProvider.people_friends.put(4361, lorenz);
		}
	}

	@Test
	public void removingOneMarkerKeepsTheOthersAndEnterRemovesAll() throws Exception {
		// Keys '0' to '2' place markers 1 to 3; '2' again takes marker 3 (4361) off with all its
		// relationships, and Enter clears the table.
		Table.key('0');
		Table.key('1');
		Table.key('2');
		Table.key('2');
		assertNull(Table.person(4361));
		for (Object r : s.network.relationships) {
			TouchTable_Simulator_1024.Relationship rel = (TouchTable_Simulator_1024.Relationship) r;
			assertTrue(rel.p1.ibh_id != 4361 && rel.p2.ibh_id != 4361);
		}
		assertEquals(2, s.network.countPhysicalPersons());
		Table.key('\n', KeyEvent.VK_ENTER);
		assertTrue(s.network.people.isEmpty());
	}

	@Test
	public void fourthMarkerShowsHintInstead() throws Exception {
		// Three markers are on the table; the fourth (symbol 8) gets no person but a hint tooltip
		// kept under −8, hidden when that marker leaves.
		Table.objects(new int[] {1, 2, 3}, Table.object(1, 1, 0.2f, 0.2f, 0), Table.object(2, 4, 0.8f, 0.2f, 0), Table.object(3, 6, 0.2f, 0.8f, 0));
		Table.objects(new int[] {1, 2, 3, 4}, Table.object(4, 8, 0.8f, 0.8f, 0));
		Table.waitFor(() -> s.tooltips.containsKey(-8));
		assertEquals(-1, s.network.personExistsByFiducialID(8));
		TouchTable_Simulator_1024.ToolTip hint = (TouchTable_Simulator_1024.ToolTip) s.tooltips.get(-8);
		Table.objects(new int[] {1, 2, 3});
		Table.waitFor(() -> !hint.visible);

		// The same limit reached by keys shows the please-remove tooltip, which 'x' hides.
		Table.clear();
		Table.key('0');
		Table.key('1');
		Table.key('2');
		Table.key('3');
		assertEquals(3, s.network.countPhysicalPersons());
		assertTrue(s.pleaseRemove_tt.visible);
		assertTrue(s.pleaseRemove_tt.label.replace('\n', ' ').startsWith("Bitte entfernen Sie zunächst"));
		Table.key('x');
		assertFalse(s.pleaseRemove_tt.visible);
	}

	@Test
	public void mapMarkerMovesAndZoomsTheMap() throws Exception {
		try (Socket map = new Socket("localhost", 9001)) {
			// Each message ends in a zero byte. Moving x by 0.02 sends moveX 20.48 (0.02·1024) and
			// moving y by −0.055 sends moveY −42.24 (·768), while the first 0.005 step in y sends
			// nothing; turning to 0.3 sends zoomIn, and turning back to 0 sends zoomOut.
			Table.objects(new int[] {11}, Table.object(11, 11, 0.5f, 0.5f, 0));
			Table.objects(new int[] {11}, Table.object(11, 11, 0.5f, 0.505f, 0));
			Table.objects(new int[] {11}, Table.object(11, 11, 0.52f, 0.505f, 0.3f));
			Table.objects(new int[] {11}, Table.object(11, 11, 0.52f, 0.45f, 0));
			String got = Table.received(map, "zoomOut:|");
			assertTrue(got, got.matches("moveX:20\\.4\\d*\\|zoomIn:\\|moveY:-42\\.2\\d*\\|zoomOut:\\|"));
		}
	}

	@Test
	public void shutdownMarkersTogetherShutDownOnce() throws Exception {
		assertFalse(s.inShutdownMode);
		Table.objects(new int[] {12}, Table.object(12, 12, 0.1f, 0.1f, 0));
		Table.objects(new int[] {12}, Table.object(12, 12, 0.2f, 0.1f, 0));
		assertFalse(s.inShutdownMode);
		// Marker 12 alone, even when moved, leaves shutdown mode off; with 13 also present, the
		// next move of 12 turns it on.
		Table.objects(new int[] {12, 13}, Table.object(13, 13, 0.9f, 0.1f, 0));
		Table.objects(new int[] {12, 13}, Table.object(12, 12, 0.3f, 0.1f, 0));
		Table.waitFor(() -> s.inShutdownMode);
	}

	@Test
	public void idleShowsTutorialClearsPanelsAndDropsFarPersons() throws Exception {
		Table.key('0');
		TouchTable_Simulator_1024.Person feldmann = Table.person(5001);
		Table.on(() -> {
			s.panel.loadPerson(4368, 99);
			feldmann.p.makeFixed();
			feldmann.p.moveTo(-600, 100, 0);
			// One below resetTime, so the idle reset runs within the next frames: panels empty,
			// the person moved to x −600 is dropped, and the marker is kept.
			s.idleTimer = s.resetTime - 1;
			return null;
		});
		Table.frames(3);
		assertTrue(s.panel.history.isEmpty());
		assertNull(Table.person(5001));
		assertNotNull(Table.person(4368));
		// the tutorial image (a grey placeholder) is drawn at 440,45
		assertEquals(60, Table.on(() -> s.get(450, 55)) & 0xff, 2);
	}

	@Test
	public void emptyPositionAvoidsMarkersAndLookupsFindTheLastMatch() throws Exception {
		PVector first = Table.on(() -> s.findEmptyPosition());
		// The first empty spot lies within 20% to 80% of the left half's width and of the height;
		// with a marker at x 0.25, the next spot is in the right half.
		assertTrue(first.x > 0.2f * 512 && first.x < 0.8f * 512 && first.y > 0.2f * 768 && first.y < 0.8f * 768);
		Table.objects(new int[] {1}, Table.object(1, 1, 0.25f, 0.5f, 0));
		Table.waitFor(() -> s.network.personExistsByFiducialID(1) >= 0);
		PVector next = Table.on(() -> s.findEmptyPosition());
		assertTrue(next.x > 512 + 0.2f * 512 && next.x < 512 + 0.8f * 512);

		assertEquals(-1, s.network.personExistsByIbhID(9999));
		assertEquals(-1, s.network.personExistsByFiducialID(5));
		// A second Person with id 4368 is appended, and the lookup returns its index, the last
		// one.
		Table.on(() -> s.new Person(0, 0, 0, 0, 4368, s.network));
		assertEquals(s.network.people.size() - 1, s.network.personExistsByIbhID(4368));
	}
}
