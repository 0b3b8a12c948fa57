/*
 * Drives the Minesweeper MIDlet through its real screens inside MicroEmulator's headless host and
 * checks the results. Screen changes are awaited by polling the current Displayable. Menu choices
 * and soft-key commands go through the host's DisplayAccess, while board keys go straight to
 * BoardCanvas.keyPressed after the cursor is set. Game tests load a fixed board through the
 * "Board" record so every outcome is known, then read the canvas's private cells, mines, seconds,
 * minesLeft and timerRunning by reflection. The MIDlet and its in-memory record stores carry over
 * from test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * Runs the MIDlet in MicroEmulator's headless host, started once for all tests, which run in name
 * order: the start comes first, Exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinesweeperTest {
    /**
     * Host start time, used by job01 to check that the menu appears no sooner than 1.5 s after
     * launch.
     */
    private static long started;

    @BeforeClass
    public static void startHost() {
	// Set before the host starts, so AWT runs without a display.
	System.setProperty("java.awt.headless", "true");
	started = System.currentTimeMillis();
	// Memory RMS keeps the record stores out of the file system, and the system class loader lets
	// the tests cast the running MIDlet and its screens to Minesweeper and BoardCanvas.
	Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Minesweeper"});
    }

    private static Displayable current() {
	return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private static DisplayAccess access() {
	return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** setCurrent is asynchronous: waits until the screen is of the given type. */
    private static Displayable waitFor(Class type) throws InterruptedException {
	// Polls every 50 ms for at most 100 rounds, about 5 s; the assertion then reports the screen
	// that is actually shown.
	for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
	    Thread.sleep(50);
	}
	assertTrue("screen " + current(), type.isInstance(current()));
	return current();
    }

    private static String entries() throws InterruptedException {
	List menu = (List) waitFor(List.class);
	String s = "";
	for (int i = 0; i < menu.size(); i++) {
	    // Joins the entries with "|", giving e.g. "Continue|New Game|Best time|Instructions" while
	    // a game is saved.
	    s += (i > 0 ? "|" : "") + menu.getString(i);
	}
	return s;
    }

    /** Chooses a menu entry as the implicit list does. */
    private static void choose(String entry) throws InterruptedException {
	((Minesweeper) MIDletBridge.getCurrentMIDlet()).showMenu();
	List menu = (List) waitFor(List.class);
	int i = 0;
	// There is no bound check: a missing entry runs past the list, getString throws, and the test
	// fails.
	while (!menu.getString(i).equals(entry)) {
	    i++;
	}
	menu.setSelectedIndex(i, true);
	// The host hands SELECT_COMMAND to the MIDlet's listener with the wanted entry already
	// selected.
	access().commandAction(List.SELECT_COMMAND, menu);
    }

    /** The command that a soft key shows, as the host hands it on when the key is pressed. */
    private static Command softKey(String label) {
	// Searches the emulated device's soft buttons for the command currently shown under that
	// label.
	for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
	    Command c = ((SoftButton) e.nextElement()).getCommand();
	    if (c != null && c.getLabel().equals(label)) {
		return c;
	    }
	}
	fail("no soft key " + label);
	// Never reached, since fail throws; it only lets the method end in a return.
	return null;
    }

    /**
     * New Game, then a known board loaded from a "Board" record: 20 mines, a wall down column 2
     * and column 11 below row 1.
     */
    private static BoardCanvas wall(int seconds) throws Exception {
	choose("New Game");
	BoardCanvas board = (BoardCanvas) waitFor(BoardCanvas.class);
	// In this record byte x*11+y holds a cell's code times two, plus 1 for a mine, and every code
	// here is 9 (covered). Bytes 132 and 133 stay zero, and bytes 134-135 hold the clock
	// big-endian, so 989 gives 3 and 221.
	byte[] data = new byte[136];
	for (int i = 0; i < 132; i++) {
	    // Mines sit at x==2 for all 11 rows plus x==11 for rows 2..10, 9 more, making 20; e.g.
	    // i=24 is (2,2) and gets 19.
	    data[i] = (byte) (9 * 2 + (i / 11 == 2 || (i / 11 == 11 && i % 11 > 1) ? 1 : 0));
	}
	data[134] = (byte) (seconds >> 8);
	data[135] = (byte) seconds;
	assertTrue(BoardCanvas.writeRecord("Board", data));
	// loadBoard replaces the random board that New Game made with the record just written.
	assertTrue(board.loadBoard());
	return board;
    }

    private static void press(BoardCanvas board, int x, int y, int key) {
	// Keys act on the chosen cell: 53 opens, 48 toggles a flag, and -5 chords an open number.
	board.cursorX = x;
	board.cursorY = y;
	board.keyPressed(key);
    }

    private static Object get(BoardCanvas board, String name) throws Exception {
	// Ints come back boxed, so assertEquals compares them as Integer.
	Field f = BoardCanvas.class.getDeclaredField(name);
	f.setAccessible(true);
	return f.get(board);
    }

    private static byte[][] cells(BoardCanvas board) throws Exception {
	return (byte[][]) get(board, "cells");
    }

    private static int count(BoardCanvas board, int code) throws Exception {
	int n = 0;
	// The board is 12 columns by 11 rows, indexed cells[x][y].
	for (int x = 0; x < 12; x++) {
	    for (int y = 0; y < 11; y++) {
		n += cells(board)[x][y] == code ? 1 : 0;
	    }
	}
	return n;
    }

    private static void deleteStore(String name) {
	try {
	    // An absent store throws; the exception is ignored so the test starts without a best time.
	    RecordStore.deleteRecordStore(name);
	} catch (RecordStoreException e) {
	    // none stored
	}
    }

    @Test
    public void job01SplashThenMenu() throws Exception {
	waitFor(SplashScreen.class);
	waitFor(List.class);
	assertTrue(System.currentTimeMillis() - started >= 1500);
    }

    @Test
    public void job02MenuAtFirstStart() throws Exception {
	// There is no Continue entry, since no game has been saved at first start.
	assertEquals("New Game|Best time|Instructions", entries());
	// Fails unless the menu shows an Exit soft key.
	softKey("Exit");
    }

    @Test
    public void job03NewGame() throws Exception {
	choose("New Game");
	BoardCanvas board = (BoardCanvas) waitFor(BoardCanvas.class);
	assertEquals(132, count(board, 9));
	int mines = 0;
	for (int x = 0; x < 12; x++) {
	    for (int y = 0; y < 11; y++) {
		mines += ((boolean[][]) get(board, "mines"))[x][y] ? 1 : 0;
	    }
	}
	assertEquals(20, mines);
	assertEquals(0, get(board, "seconds"));
	assertEquals(20, get(board, "minesLeft"));
	assertFalse(board.isGameOver());
    }

    @Test
    public void job04MoveCursor() throws Exception {
	BoardCanvas board = wall(0);
	board.cursorX = 0;
	board.cursorY = 0;
	// key, then the cursor's x and y after it
	int[] moves = {-1, 0, 0, -3, 0, 0, -4, 1, 0, 54, 2, 0, -2, 2, 1, 56, 2, 2, 52, 1, 2, 50, 1, 1,
		       57, 2, 2, 51, 3, 1, 55, 2, 2, 49, 1, 1, 49, 0, 0, 55, 0, 1};
	// Keys -1..-4 are the arrows and 49..57 the digits 1..9 as an 8-way pad. At an edge each axis
	// clamps on its own, so 55 (down-left) at (0,0) gives (0,1).
	for (int k = 0; k < moves.length; k += 3) {
	    board.keyPressed(moves[k]);
	    assertEquals("key " + moves[k], moves[k + 1] + "," + moves[k + 2], board.cursorX + "," + board.cursorY);
	}
	// Fifteen down-right steps from (0,1) stop at the corner (11,10); two up-right steps there
	// keep x at 11 and bring y to 8.
	for (int k = 0; k < 15; k++) {
	    board.keyPressed(57);
	}
	assertEquals("11,10", board.cursorX + "," + board.cursorY);
	board.keyPressed(51);
	board.keyPressed(51);
	assertEquals("11,8", board.cursorX + "," + board.cursorY);
    }

    @Test
    public void job05OpenCountFloodAndChord() throws Exception {
	BoardCanvas board = wall(0);
	press(board, 3, 5, 53);
	// (3,5) touches the mines (2,4), (2,5) and (2,6), so it shows 3 and opens alone.
	assertEquals(3, cells(board)[3][5]);
	assertEquals(131, count(board, 9));
	press(board, 2, 4, 48);
	press(board, 2, 5, 48);
	// Two flags against a 3 open nothing; 131 minus the two flagged cells leaves 129 covered.
	press(board, 3, 5, -5);
	assertEquals(129, count(board, 9));
	press(board, 2, 6, 48);
	press(board, 3, 5, -5);
	// the chord opened (4,5), a 0, which opened the rest of the right side
	assertEquals(0, cells(board)[4][5]);
	// (3,0) sees (2,0) and (2,1), (11,0) sees no mine, and (10,10) sees (11,9) and (11,10). The
	// wall at x=2 keeps the flood away from (1,5).
	assertEquals(2, cells(board)[3][0]);
	assertEquals(0, cells(board)[11][0]);
	assertEquals(2, cells(board)[10][10]);
	assertEquals(9, cells(board)[11][10]);
	assertEquals(9, cells(board)[1][5]);
	assertFalse(board.isGameOver());
    }

    @Test
    public void job05FloodStopsAtNumbersAndLeavesFlags() throws Exception {
	BoardCanvas board = wall(0);
	press(board, 1, 5, 48);
	press(board, 0, 0, 53);
	// The flood from (0,0) covers columns 0-1, stops at the numbers in column 1 and skips the
	// flag: 21 cells opened, 1 flagged, 110 still covered.
	assertEquals(0, cells(board)[0][10]);
	assertEquals(10, cells(board)[1][5]);
	assertEquals(2, cells(board)[1][0]);
	assertEquals(3, cells(board)[1][4]);
	assertEquals(9, cells(board)[3][5]);
	assertEquals(132 - 21 - 1, count(board, 9));
    }

    @Test
    public void job06Flag() throws Exception {
	BoardCanvas board = wall(0);
	press(board, 5, 5, 48);
	// Code 10 marks a flag, and each flag lowers minesLeft.
	assertEquals(10, cells(board)[5][5]);
	assertEquals(19, get(board, "minesLeft"));
	press(board, 5, 5, 48);
	assertEquals(9, cells(board)[5][5]);
	assertEquals(20, get(board, "minesLeft"));
	for (int x = 0; x < 3; x++) {
	    for (int y = 0; y < 7; y++) {
		press(board, x, y, 48);
	    }
	}
	// Twenty-one flags on a 20-mine board take minesLeft to -1, because flagging has no cap.
	assertEquals(-1, get(board, "minesLeft"));
    }

    @Test
    public void job07Lose() throws Exception {
	BoardCanvas board = wall(0);
	press(board, 5, 5, 48);
	press(board, 2, 5, 53);
	assertTrue(board.isGameOver());
	// Loss codes are 12 for the mine opened, 11 for each other mine and 13 for a flag on a safe
	// cell; the clock stops and the Board record is removed.
	assertEquals(12, cells(board)[2][5]);
	assertEquals(11, cells(board)[2][0]);
	assertEquals(11, cells(board)[11][10]);
	assertEquals(13, cells(board)[5][5]);
	assertEquals(false, get(board, "timerRunning"));
	assertNull(BoardCanvas.readRecord("Board"));
	// The right soft key -7 goes to the menu, which offers no Continue after a loss.
	board.keyPressed(-7);
	assertEquals("New Game|Best time|Instructions", entries());
	assertTrue(board.isGameOver());
	// A key on a finished board starts a fresh, fully covered one.
	board.keyPressed(50);
	assertFalse(board.isGameOver());
	assertEquals(132, count(board, 9));
    }

    @Test
    public void job07ChordWithWrongFlagLoses() throws Exception {
	BoardCanvas board = wall(0);
	press(board, 3, 5, 53);
	press(board, 2, 4, 48);
	press(board, 2, 5, 48);
	press(board, 4, 5, 48);
	// 53 on an open 3 with three flags around it chords. The wrong flag at (4,5) lets the chord
	// open the mine at (2,6).
	press(board, 3, 5, 53);
	assertTrue(board.isGameOver());
	assertEquals(12, cells(board)[2][6]);
	assertEquals(13, cells(board)[4][5]);
    }

    @Test
    public void job08Win() throws Exception {
	deleteStore("BestTime");
	BoardCanvas board = wall(30);
	// Opening (0,0) clears the 22 cells of columns 0-1, and (5,5) clears the 90 cells right of the
	// wall. That makes 112 = 132 - 20, which wins.
	press(board, 0, 0, 53);
	press(board, 5, 5, 53);
	assertTrue(board.isGameOver());
	// A win flags every mine, sets minesLeft to zero, stops the clock and deletes the Board
	// record.
	assertEquals(20, count(board, 10));
	assertEquals(0, get(board, "minesLeft"));
	assertEquals(false, get(board, "timerRunning"));
	assertNull(BoardCanvas.readRecord("Board"));
	// With no stored best, the win's seconds, 30 or a little more, become the best time and appear
	// in an Alert.
	assertEquals(get(board, "seconds"), BoardCanvas.loadBestTime());
	assertEquals("Best time:" + BoardCanvas.loadBestTime(), ((Alert) waitFor(Alert.class)).getString());
    }

    @Test
    public void job08SlowerWinKeepsBestTime() throws Exception {
	// A stored 20 beats a win at 30 or more seconds, so it stays.
	BoardCanvas.saveBestTime(20);
	BoardCanvas board = wall(30);
	press(board, 0, 0, 53);
	press(board, 5, 5, 53);
	assertTrue(board.isGameOver());
	assertEquals(20, BoardCanvas.loadBestTime());
    }

    @Test
    public void job09ClockCountsSecondsUpTo999() throws Exception {
	BoardCanvas board = wall(989);
	press(board, 0, 0, 53);
	// Starting from 989, ten ticks in 10.5 s reach 999, and 1.2 s more leave it there.
	Thread.sleep(10500);
	assertEquals(999, get(board, "seconds"));
	Thread.sleep(1200);
	assertEquals(999, get(board, "seconds"));
    }

    @Test
    public void job10SaveAndContinue() throws Exception {
	BoardCanvas board = wall(0);
	press(board, 3, 5, 53);
	// Each move is saved at once: (3,5) is byte 38 and holds 3*2, and the flag at (5,5) is byte 60
	// and holds 10*2.
	assertEquals(3 * 2, BoardCanvas.readRecord("Board")[3 * 11 + 5]);
	press(board, 5, 5, 48);
	assertEquals(10 * 2, BoardCanvas.readRecord("Board")[5 * 11 + 5]);
	// -7 pauses the clock, and the saved game puts Continue at the top of the menu.
	board.keyPressed(-7);
	assertEquals(false, get(board, "timerRunning"));
	assertEquals("Continue|New Game|Best time|Instructions", entries());
	choose("Continue");
	// Continue returns to the same canvas and restarts the clock.
	assertTrue(board == waitFor(BoardCanvas.class));
	assertEquals(true, get(board, "timerRunning"));
	// the next start: the host starts the MIDlet anew, and a key ends the splash
	((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	((SplashScreen) waitFor(SplashScreen.class)).keyPressed(53);
	choose("Continue");
	board = (BoardCanvas) waitFor(BoardCanvas.class);
	// After the restart, Continue rebuilds the board from the record: the 3, the flag and
	// minesLeft 19.
	assertEquals(3, cells(board)[3][5]);
	assertEquals(10, cells(board)[5][5]);
	assertEquals(19, get(board, "minesLeft"));
    }

    @Test
    public void job10RecordsOfWrongLength() throws Exception {
	BoardCanvas board = wall(0);
	// A Board record one byte short is refused, and a BestTime record of the wrong length reads as
	// the default 999.
	assertTrue(BoardCanvas.writeRecord("Board", new byte[135]));
	assertFalse(board.loadBoard());
	assertTrue(BoardCanvas.writeRecord("BestTime", new byte[3]));
	assertEquals(999, BoardCanvas.loadBestTime());
    }

    @Test
    public void job11BestTime() throws Exception {
	deleteStore("BestTime");
	choose("Best time");
	// With no BestTime store, the Alert shows the default 999.
	assertEquals("Best time:999", ((Alert) waitFor(Alert.class)).getString());
	BoardCanvas.saveBestTime(42);
	choose("Best time");
	assertEquals("Best time:42", ((Alert) waitFor(Alert.class)).getString());
    }

    @Test
    public void job12Instructions() throws Exception {
	choose("Instructions");
	Form help = (Form) waitFor(Form.class);
	// The help text is the Form's first item, and the Back soft key returns to the menu.
	assertTrue(((StringItem) help.get(0)).getText().startsWith("The object of the game"));
	access().commandAction(softKey("Back"), help);
	waitFor(List.class);
    }

    @Test
    public void job13Exit() throws Exception {
	((Minesweeper) MIDletBridge.getCurrentMIDlet()).showMenu();
	waitFor(List.class);
	access().commandAction(softKey("Exit"), current());
	// After Exit the host makes its Launcher the current MIDlet; this is polled for up to 5 s.
	for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) {
	    Thread.sleep(50);
	}
	assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
