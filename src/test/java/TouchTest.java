/*
 * Touches the table with mouse events, which it handles as an emulated TUIO cursor, and with TUIO
 * cursors, against marker 1's network placed before each test. The tests check panels and the map
 * client's messages, dragging, relationship tooltips, text pane scrolling, word wrap and timeline
 * scale. Pixels read off the drawn frame show the debug overlay and whether panels are visible.
 */
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PVector;

// Runs last (surefire's alphabetical order), and its last test closes the sketch.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {

	TouchTable_Simulator_1024 s;

	/** Marker 1 (Clara Vogt, 4368) placed by TUIO on the right, its network settled. */
	@Before
	public void placeMarker() throws Exception {
		s = Table.clear();
		Table.objects(new int[] {1}, Table.object(1, 1, 0.75f, 0.3f, 0));
		// Four persons means the marker and its three friends are placed; 60 more frames let them
		// settle before positions are read.
		Table.waitFor(() -> s.network.people.size() == 4);
		Table.frames(60);
	}

	PVector at(int ibh_id) throws Exception {
		TouchTable_Simulator_1024.Person p = Table.person(ibh_id);
		return new PVector(p.p.position().x(), p.p.position().y());
	}

	void tap(PVector where) throws Exception {
		Table.mouse(MOUSE_PRESSED, where.x, where.y);
		Table.mouse(MOUSE_RELEASED, where.x, where.y);
	}

	TouchTable_Simulator_1024.HistoryItem item(int i) {
		return (TouchTable_Simulator_1024.HistoryItem) s.panel.history.get(i);
	}

	int brightness(int x, int y) throws Exception {
		// The blue channel of the pixel, read on the animation thread.
		return Table.on(() -> s.get(x, y)) & 0xff;
	}

	@Test
	public void afterReleaseOnlyTheNewestPanelStays() throws Exception {
		try (Socket map = new Socket("localhost", 9001)) {
			// Only the second person's panel stays after release; the map client gets loadPerson
			// and then removePerson for the first person.
			tap(at(5001));
			tap(at(5002));
			assertEquals(1, s.panel.history.size());
			assertEquals(5002, item(0).panel.getID());
			assertTrue(item(0).visible);
			String got = Table.received(map, "removePerson:5001|");
			assertTrue(got, got.endsWith("loadPerson:5001|removePerson:5001|"));
		}
	}

	@Test
	public void debugOverlayAndCursorDots() throws Exception {
		Table.key('d');
		// 'd' draws the debug overlay, value 50 at the left edge, and a second 'd' removes it.
		assertEquals(50, brightness(0, 101));
		Table.key('d');
		assertEquals(0, brightness(0, 101));
		Table.cursors(new int[] {5}, Table.cursor(5, 0.1f, 0.1f));
		Table.frames(2);
		// The cursor at 0.1, 0.1 draws a dot near 102, 77 (0.1·1024, 0.1·768).
		assertEquals(200, brightness(102, 77));
	}

	@Test
	public void draggedPersonFollowsAndVirtualOneIsFreedOnRelease() throws Exception {
		PVector from = at(5001);
		Table.mouse(MOUSE_PRESSED, from.x, from.y);
		// While dragged, the person is fixed under the pointer; release frees the virtual friend,
		// whereas the tapped marker stays fixed.
		Table.mouse(MOUSE_DRAGGED, from.x - 100, from.y + 50);
		TouchTable_Simulator_1024.Person feldmann = Table.person(5001);
		assertTrue(feldmann.p.isFixed());
		assertEquals(from.x - 100, feldmann.p.position().x(), 1);
		assertEquals(from.y + 50, feldmann.p.position().y(), 1);
		Table.mouse(MOUSE_RELEASED, from.x - 100, from.y + 50);
		assertFalse(feldmann.p.isFixed());
		tap(at(4368));
		assertTrue(Table.person(4368).p.isFixed());
	}

	@Test
	public void panelsToggleWithQ() throws Exception {
		tap(at(4368));
		Table.frames(2);
		// The panel opened by the tap is bright at 600, 608; 'q' hides the panels and a second 'q'
		// shows them again.
		assertTrue(brightness(600, 608) > 200);
		Table.key('q');
		assertEquals(0, brightness(600, 608));
		Table.key('q');
		assertTrue(brightness(600, 608) > 200);
	}

	@Test
	public void relationshipMiddleShowsTypesAndNoteThenFades() throws Exception {
		PVector middle = PVector.add(at(4368), at(5001));
		middle.mult(0.5f);
		// Halfway between marker and friend, the press hits their relationship and no panel opens.
		// A tooltip under the emulated cursor's session names both persons, the type and the note.
		// It reaches phase 3 while held and is removed after release with its phase back at 0.
		Table.mouse(MOUSE_PRESSED, middle.x, middle.y);
		long session = s.tuioEmulationSessionID;
		TouchTable_Simulator_1024.ToolTip tip = (TouchTable_Simulator_1024.ToolTip) s.tooltips.get(session);
		String text = tip.label.replace('\n', ' ');
		assertTrue(text, text.contains("Clara Vogt ist befreundet mit Anna Feldmann") && text.contains("Studienfreundinnen."));
		assertTrue(s.panel.history.isEmpty());
		Table.waitFor(() -> tip.phase == 3);
		Table.mouse(MOUSE_RELEASED, middle.x, middle.y);
		Table.waitFor(() -> !s.tooltips.containsKey(session));
		assertEquals(0, tip.phase);
	}

	@Test
	public void textPaneScrollsWhileDraggedAndSpringsBack() throws Exception {
		tap(at(4368));
		TouchTable_Simulator_1024.TextPane pane = ((TouchTable_Simulator_1024.PersonPanel) item(0).panel).tpSummary;
		// Dragging up binds the summary pane to the emulated cursor and scrolls past its end,
		// below pageH − textH; once released, it eases back to that end. Dragging down past the
		// top overshoots above 0 and returns to 0.
		Table.mouse(MOUSE_PRESSED, 140, 678);
		for (int y = 674; y >= 640; y -= 4) Table.mouse(MOUSE_DRAGGED, 140, y);
		assertEquals(s.tuioEmulationSessionID, pane.cursorId);
		Table.waitFor(() -> pane.scrollY < -pane.textH + pane.pageH);
		Table.mouse(MOUSE_RELEASED, 140, 640);
		assertEquals(-1, pane.cursorId);
		Table.waitFor(() -> Math.abs(pane.scrollY + pane.textH - pane.pageH) < 1);
		Table.mouse(MOUSE_PRESSED, 140, 640);
		for (int y = 650; y <= 740; y += 10) Table.mouse(MOUSE_DRAGGED, 140, y);
		Table.mouse(MOUSE_RELEASED, 140, 740);
		Table.waitFor(() -> pane.scrollY > 0);
		Table.waitFor(() -> Math.abs(pane.scrollY) < 1);
	}

	@Test
	public void lineWrapBreaksAtBlanksAndTimelineScaleTruncates() throws Exception {
		TouchTable_Simulator_1024.ToolTip tip = Table.on(() -> s.new ToolTip("-"));
		String wrapped = Table.on(() -> {
			s.textFont(s.bndfont, 12);
			// Wrapping at 60 pixels breaks at blanks, keeps the given line break, starts no line
			// with a blank and splits the long word over several lines.
			return tip.wordWrap("eins zwei drei vier\nfünf Donaudampfschifffahrt", 60);
		});
		assertTrue(wrapped.endsWith("\n"));
		String[] lines = wrapped.split("\n");
		int k = Arrays.asList(lines).indexOf("fünf");
		assertEquals("eins zwei drei vier", String.join(" ", Arrays.copyOfRange(lines, 0, k)));
		for (String line : lines) assertFalse(line.startsWith(" "));
		assertTrue(Table.on(() -> {
			s.textFont(s.bndfont, 12);
			float widest = 0;
			for (String line : lines) widest = Math.max(widest, s.textWidth(line));
			return widest;
		}) <= 60);
		assertTrue(lines.length > k + 2);
		assertEquals("Donaudampfschifffahrt", String.join("", Arrays.copyOfRange(lines, k + 1, lines.length)));
		// The timeline built from the third child of 4368's info, 469 pixels wide, maps 1866 to 0
		// and 1900 to exactly 115.
		TouchTable_Simulator_1024.Timeline timeline = Table.on(() -> s.new Timeline(s.dataProvider.getInfo(4368).getChild(2), 0, 0, 469));
		assertEquals(0, timeline.time2pix(1866, 0), 0);
		assertEquals(115, timeline.time2pix(1900, 0), 0);
	}

	@Test
	public void touchingAPersonOpensItsPanelAndTellsTheMap() throws Exception {
		try (Socket map = new Socket("localhost", 9001)) {
			Table.mouse(MOUSE_PRESSED, at(5001).x, at(5001).y);
			assertEquals(5001, item(0).panel.getID());
			assertEquals("loadPerson:5001|", Table.received(map, "loadPerson:5001|"));
			Table.mouse(MOUSE_RELEASED, 0, 0);
			Table.on(() -> { s.soundWrong.rewind(); return null; });
			// A tap at y 5 above the marker opens no further panel and plays the wrong sound.
			tap(new PVector(at(4368).x, 5));
			assertEquals(1, s.panel.history.size());
			Table.waitFor(() -> s.soundWrong.position() > 0);
		}
	}

	@Test
	public void windowClosedReleasesTheMapClientPort() throws Exception {
		// Stopping the sketch has to close the map client server, so connecting to 9001 must fail.
		s.stop();
		Table.waitFor(() -> {
			try (Socket map = new Socket("localhost", 9001)) {
				return false;
			}
			catch (IOException e) {
				return true;
			}
		});
	}
}
