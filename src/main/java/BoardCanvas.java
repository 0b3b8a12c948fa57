/*
 * Runs one game on a 12 by 11 mine grid drawn on a 128 by 128 pixel canvas. Key presses move a
 * cursor, open cells or toggle flags, and paint redraws only the regions the clip touches. Each
 * cell holds a display code that is also its sprite index in cells.png: 0 to 8 for a revealed
 * count, 9 covered, 10 flagged, 11 an unflagged mine shown at the end, 12 the detonated mine and
 * 13 a wrong flag, while a parallel array records where the 20 mines are. A background thread
 * ticks every 100 ms and advances the seconds counter while timerRunning is set. The board is
 * saved to the record store "Board" after each select or flag and deleted when a game ends, and
 * the best time is kept in a separate store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BoardCanvas extends FullCanvas implements CommandListener, Runnable {
    /**
     * Runs this object's run(); the tick loop continues while this field is non-null.
     */
    Thread timerThread = null;
    private Image cellsImage = null;
    private Image numbersImage = null;
    private Image titleImage = null;
    /**
     * Cursor column (0 to 11) and row (0 to 10), kept in range by the moveCursor methods.
     */
    int cursorX;
    int cursorY;
    boolean cursorVisible = true;

    /**
     * Indexed [column][row]; values are the display codes and select the 10-pixel-wide frame in
     * cells.png.
     */
    private byte cells[][] = new byte[12][11];
    /**
     * True where a mine lies; written only by restartGame and unpackBoard.
     */
    private boolean mines[][] = new boolean[12][11];

    /**
     * When true, the next key other than -7 starts a new game; the menu also reads it to decide
     * whether a game can be continued.
     */
    private boolean gameOver;
    private int seconds;
    /**
     * Starts at 20 and drops with each flag, so it goes negative when more flags than mines are
     * placed; drawCounter shows that case.
     */
    private int minesLeft;
    private boolean timerRunning;
    /**
     * Counts 100 ms ticks toward the next second; reset whenever the clock starts.
     */
    private int tickCounter;
    private Minesweeper midlet;

    /** Random number generator. */
    private static final Random random = new Random();


    /**
     * Loads the three sprite sheets and exits the VM if any is missing, then starts the timer
     * thread and restores a saved board; with no valid saved board the canvas starts in the
     * game-over state, so the first key starts a fresh game.
     */
    BoardCanvas(Minesweeper midlet) {
	this.midlet = midlet;
        try {
            this.numbersImage = Image.createImage("/numbers.png");
            this.cellsImage = Image.createImage("/cells.png");
            this.titleImage = Image.createImage("/title.png");
        } catch (IOException ex) {
            System.err.println(""+ex);
	    System.exit(1);
        }
	cursorX = 0;
	cursorY = 0;

	// Start timer thread
	timerThread = new Thread(this);
	timerThread.start();

	gameOver = !loadBoard();
	cursorVisible = true;
	
	System.err.println("GameScreen()");
    }



    /** Resets the game. */
    final void restartGame() {

	// Reset grid 
	for (int i = 0; i < 12; i++) {
	    for (int j = 0; j < 11; j++) {
		// 9 is the covered-cell code.
		cells[i][j] = 9;
		mines[i][j] = false;
	    }
	}

	// Reset controls
	seconds = 0;
	minesLeft = 20;
	cursorVisible = true;

	// Reset state
	gameOver = false;
	timerRunning = false;
	tickCounter = 0;
	
	// Create mines
	int count = 0;
	// Draws random positions until 20 distinct ones are mined; already mined positions are
	// skipped, so the loop can take more than 20 draws.
	while (count < 20) {
	    // Column and row are drawn separately, giving a column in 0..11 and a row in 0..10.
	    int i = Math.abs(random.nextInt()) % 12;
	    int j = Math.abs(random.nextInt()) % 11;
	    if (!mines[i][j]) {
		mines[i][j] = true;
		count++;
	    }
	}

	System.err.println("Restart game: " + cells[0][0]);
	repaint();
    }


    /**
     * Update the screen.
     */
    public void paint(Graphics g) {
	// The clip is saved first because drawSprite changes the clip for every sprite; each
	// intersects test below compares against the original repaint region.
	int clipLeft = g.getClipX();
	int clipTop  = g.getClipY();
	int clipWidth = g.getClipWidth();
	int clipHeight = g.getClipHeight();
	    
	// Draw left border
	if (intersects(clipLeft, clipTop, clipWidth, clipHeight
		       , 0, 0, 4, 128)) {
	    g.setColor(0xc4c4c4);
	    g.fillRect(0, 0, 4, 128);
	}
	// Draw right border
	if (intersects(clipLeft, clipTop, clipWidth, clipHeight
		       , 124
		       , 0, 4, 128)) {
	    g.setColor(0xc4c4c4);
	    g.fillRect(124
		       , 0
		       , 4
		       , 128);
	    g.setColor(0x808080);
	    g.drawLine(124
		       , 17
		       , 124
		       , 127);
	}

	// Draw bottom border
	if (intersects(clipLeft, clipTop, clipWidth, clipHeight
		       , 4
		       , 127
		       , 120
		       , 1)) {
	    g.setColor(0xc4c4c4);
	    g.fillRect(4
		       , 127
		       , 120
		       , 1);
	    g.setColor(0x808080);
	    g.drawLine(4
		       , 127
		       , 124
		       , 127);	    
	}


	// The 17-pixel status bar: the title image, with the mine counter on the left and the seconds
	// on the right.
	if (intersects(clipLeft, clipTop, clipWidth, clipHeight
		       , 4
		       , 0
		       , 120
		       , 17)) {
	    // Put status bar
	    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    if (intersects(clipLeft, clipTop, clipWidth, clipHeight
			   , 102
			   , 3
			   , 21, 11
			   )) {
		drawCounter(g, this.seconds, 102, 3);
	    }
	    if (intersects(clipLeft, clipTop, clipWidth, clipHeight
			   , 5
			   , 3
			   , 21
			   , 11)) {
		drawCounter(g, minesLeft, 5
			    , 3
		    );
	    }
	}

	if (intersects(clipLeft, clipTop, clipWidth, clipHeight
		       , 4
		       , 17
		       , 120
		       , 110)) {
	    for (int i = 0; i < 12; i++) {
		for (int j = 0; j < 11; j++) {
		    int left   = cellX(i);
		    int top    = cellY(j);
		    if (intersects(clipLeft, clipTop, clipWidth, clipHeight
				   , left, top, 10, 10)) {
			// The frame offset is 10 times the cell code, e.g. a flag (10) uses pixels 100 to 109
			// of cells.png.
			drawSprite(cellsImage,  g, left, top
				   , 10, 10
				   , 10 * cells[i][j], 0 );
		    }
		}
	    }
	}
	
	//draw cursor if visible
	if (cursorVisible) {
	    // drawSprite left the clip on the last sprite, so it is widened to the whole screen before
	    // the cursor is drawn.
	    g.setClip(0, 0, 128, 128);
	    int left = cellX(cursorX);
	    int top = cellY(cursorY);
	    g.setColor(0xff0000);
	    // A 9 by 9 outline spans pixels left to left+9, matching the 10-pixel cell.
	    g.drawRect(left, top, 9, 9);

	}
    }


    /**
     * Draw a 3-digit counter with the specified coordinates. 
     */
    private final void drawCounter(Graphics g, int value, int x, int y) {
	// Each digit is a 7 by 11 frame at offset 7 times the digit; e.g. 123 draws frames 1, 2 and 3
	// at x, x+7 and x+14. A negative value shows frame 10 first and then the last two digits of
	// its magnitude, so -5 draws frames 10, 0, 5. Seconds stop at 999 and minesLeft starts at 20,
	// so the hundreds digit stays within 0 to 9.
	drawSprite(numbersImage, g, x, y
		   , 7, 11
		   , 7 * (value >= 0 ? (value / 100) : 10)
		   , 0);
	drawSprite(numbersImage, g, x + 7, y
		   , 7, 11
		   , 7 * ((Math.abs(value) / 10) % 10)
		   , 0);
	drawSprite(numbersImage, g, x + 14, y
		   , 7, 11
		   , 7 * (Math.abs(value) % 10)
		   , 0);
    }


    private static final boolean intersects(int x1, int y1, int w1, int h1
					    , int x2, int y2, int w2, int h2) {
	// Edges are inclusive, so rectangles that only touch count as intersecting; e.g. a clip ending
	// at x=4 still redraws the cell that starts at x=4.
	if (x2 <= x1 + w1 && y2 <= y1 + h1 && x1 <= x2 + w2 && y1 <= y2 + h2){
	    return true;
	}
	return false;
    }

    /**
     * Draw a portion of an image. Used to draw cells, numbers.
     */
    private final void drawSprite(Image image, Graphics g, int x, int y
				  , int width, int height, int indexX, int indexY) {
	// Clipping to the target rectangle and shifting the image left by indexX makes only the frame
	// starting at column indexX show at (x, y).
	g.setClip(x, y, width, height);
	g.drawImage(image, x - indexX, y - indexY, Graphics.TOP | Graphics.LEFT);
    }

    /** Returns cell x coordinate. */
    private static final int cellX(int i) {
	// The grid starts 4 pixels in, after the left border; column 11 lands at 114.
	return i * 10 + 4;
    }
	
    /** Returns cell y coordinate. */
    private static final int cellY(int j) {
	// Rows start below the 17-pixel status bar; row 10 lands at 117.
	return j * 10 + 17;
    }


    /**
     * Handles the number keys (48 to 57 are the MIDP codes for 0 to 9, so 1, 3, 7 and 9 move
     * diagonally) alongside the device's negative key codes.
     */
    protected void keyPressed(int keyCode) {
	// After a game ends, any key except -7 starts a new game instead of acting.
	if (gameOver && keyCode != -7) {
	    restartGame();
	    return;
	}
	
	// Repainting the cursor cell before the move and again after it erases the old outline and
	// draws the new one.
	repaintCursor();
	switch (keyCode) {
	case -5:
	case 8:
	case 53:
	    selectCell();
	    break;
	case -1:
	case 50:
	    moveCursorUp();
	    break;
	case -3:
	case 52:
	    moveCursorLeft();
	    break;
	case -4:
	case 54:
	    moveCursorRight();
	    break;
	case -2:
	case 56:
	    moveCursorDown();
	    break;
	case 51:
	    moveCursorUp();
	    moveCursorRight();
	    break;
	case 49:
	    moveCursorUp();
	    moveCursorLeft();
	    break;
	case 57:
	    moveCursorDown();
	    moveCursorRight();
	    break;
	case 55:
	    moveCursorDown();
	    moveCursorLeft();
	    break;
	// Stops the clock so time does not run while the menu is shown; resumeGame starts it again.
	case -7:
	    timerRunning = false;
	    midlet.showMenu();
	    break;
	case 48:
	    toggleFlag();
	    break;
	}
	repaintCursor();
    }

    /** Returns true if game is finished. */
    final boolean isGameOver() {
	return this.gameOver;
    }


    /** 'Touches' the specified cell. */
    private final void reveal(int x, int y) {
	// Reveals one cell and, when it has no neighbouring mines, flood-fills outward through
	// revealNeighbors.
	if (!mines[x][y]) {
	    // No mine. Display the number of adjacent mines
	    byte countedMines = 0;
	    for (int i = x - 1; i <= x + 1; i++) {
		for (int j = y - 1; j <= y + 1; j++) {
		    if (i >= 0 && i < 12
			&& j >= 0 && j < 11
			&& mines[i][j]) {
			countedMines++;
		    }
		}
	    }
	    // The count is stored before recursing, so this cell is no longer 9 and revealNeighbors
	    // will not visit it again, which ends the recursion.
	    cells[x][y] = countedMines;
	    repaintCell(x, y);
	    if (countedMines == 0) {
		// No adjacent mines, uncover adjacent cells
		revealNeighbors(x, y);
	    }
	} else {
	    // Mine detonated
	    cells[x][y] = 12;
	    // No repaint here; selectCell sees this flag, marks the remaining mines and wrong flags,
	    // and repaints the whole board.
	    gameOver = true;
	}
    }

    /** Uncovers (displays number of mines) around selected cell. */
    private final void revealNeighbors(int x, int y) {
	// Only covered cells (code 9) inside the grid are opened; flagged and revealed neighbours are
	// left alone.
	for (int i = x - 1; i <= x + 1; i++) {
	    for (int j = y - 1; j <= y + 1; j++) {
		if (i >= 0 && i < 12
		    && j >= 0 && j < 11
		    && cells[i][j] == 9) {
		    reveal(i, j);
		}
	    }
	}
    }

    /**  Toggles flag on the cell. */
    private final void toggleFlag() {
	// Only covered cells become flagged and only flagged cells become covered; revealed cells are
	// unchanged. Each change repaints just the mine counter area.
	if (cells[cursorX][cursorY] == 9) {
	    cells[cursorX][cursorY] = 10;
	    minesLeft--;
	    repaint(5
		    , 3
		    , 21
		    , 11); 

	} else if (cells[cursorX][cursorY] == 10) {
	    cells[cursorX][cursorY] = 9;
	    minesLeft++;
	    repaint(5
		    , 3
		    , 21
		    , 11); 
	}
	// The board is saved even when nothing changed.
	saveBoard();
    }


    /**
     * Implementation of CommandListener. Commands are ignored.
     * @param c    the command that was given.
     * @param d    the displayable that gave the command.
     */
    public void 
    commandAction(Command c, Displayable d) {
    }


    /** Starts timer. */
    public final void startClock() {
	// A running clock is left alone, so repeated selects do not reset the partial second.
	if (!timerRunning) {
	    tickCounter = 0;
	    timerRunning = true;
	}
    }

    /** 'Selects' the cell under cursor. */
    private final void selectCell() {
	// The first select of a game starts the clock.
	startClock();
	System.err.println("doSelect start:" 
			   + cells[cursorX][cursorY]);
	try {
	    // Select unknown cell
	    if (cells[cursorX][cursorY] == 9) {
		System.err.println("1");
		reveal(cursorX, cursorY);
	    }
	    // Select known cell
	    else if (cells[cursorX][cursorY] < 9) {
		    // When the number on a revealed cell equals the flags around it, all covered
		    // neighbours are opened; e.g. a 2 with two adjacent flags opens the rest. A misplaced
		    // flag can make this open a mine.
		    int flagsAdjacent = 0;
		    for (int i = cursorX - 1; i <= cursorX + 1; i++) {
			for (int j = cursorY - 1; j <= cursorY + 1; j++) {
			    if (i >= 0 && i < 12 
				&& j >= 0 && j < 11
				&& cells[i][j] == 10) {
				flagsAdjacent++;
			    }
			}
		    }
		    System.err.println("F:" + flagsAdjacent);
		    if (flagsAdjacent == cells[cursorX][cursorY]) {
			revealNeighbors(cursorX, cursorY);
		    }
	    }
	    // Saved before the outcome is checked; on game over the store is deleted again just below.
	    saveBoard();	    

	    // Did Mine exploded?
	    if (isGameOver()) {
		// Mark all mines as defused or detonated
		for (int i = 0; i < 12; i++) {
		    for (int j = 0; j < 11; j++) {
			// Unflagged mines become code 11 and flags on safe cells become code 13; the detonated
			// mine keeps 12.
			if (mines[i][j] && 
			    cells[i][j] == 9) {
			    cells[i][j] = 11;
			}
			if (!mines[i][j] && 
			    cells[i][j] == 10) {
			    cells[i][j] = 13;
			}
		    }
		}
		timerRunning = false;
		deleteBoard();
		repaint();
	    } else {
		checkWin();
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	System.err.println("doSelect End " + isGameOver());
    }


    /**
     * The game is won when every safe cell is revealed (code below 9); flags are not required.
     * Remaining covered mines are then flagged for display, the saved board is deleted, and the
     * time is compared with the stored best.
     */
    private void checkWin() {
	// Is grid empty? If cell has neighbour mine then it must be numbered
	for (int x = 0; x < 12; ++x) {
	    for (int y = 0; y < 11; ++y) {
		if (!mines[x][y] && cells[x][y] >= 9) {
		    // Found empty cell on grid
		    return;
		}
	    }
	}
		
	// All mines are flagged
	for (int x = 12 - 1; x >= 0; --x) {
	    for (int y = 11 - 1; y >= 0; --y) {
		if (mines[x][y] && cells[x][y] == 9) {
		    // Unmarked mine, mark as flagged
		    cells[x][y] = 10;
		    // Flags can only sit on covered cells and every safe cell is now revealed, so all
		    // flags are on mines and the counter ends at 0.
		    minesLeft--;
		}
	    }
	}
		
	// Mark game as over
	gameOver = true;
	timerRunning = false;
	deleteBoard();
	repaint();
		
	// Save high-score (if this is such)
	int highScore = loadBestTime();

	System.err.println("MINESWEEPER." + seconds + " highScore" 
			   + highScore);

	// loadBestTime returns 999 when no time is stored, so any finished game under 999 seconds sets
	// the first record.
	if (seconds < highScore) {
	    // New high score!
	    saveBestTime(seconds);
	    midlet.showBestTime();
	}
    }

    /**
     * Held keys repeat their action, including cursor movement and flag toggling.
     */
    protected void keyRepeated(int keyCode) {
	keyPressed(keyCode);
    }


    private final void repaintCell(int x, int y) {
	// Negative coordinates are ignored.
	if (x < 0 || y < 0) {
	    //do nothing
	} else {
	    repaint(cellX(x), cellY(y), 10
		    , 10);
	}
    }


    private final void repaintCursor() {
	repaintCell(cursorX, cursorY);
    }


    private final void moveCursorLeft() {
	cursorX--;
	if (cursorX < 0) {
	    cursorX = 0;
	}
    }


    private final void moveCursorRight() {
	++cursorX;
	if (cursorX >= 12) {
	    cursorX = 12 - 1;
	}
    } 


    private final void moveCursorUp() {
	cursorY--;
	if (cursorY < 0) {
	    cursorY = 0;
	}
    } 


    private final void moveCursorDown() {
	cursorY++;
	if (cursorY >= 11) {
	    cursorY = 11 - 1;
	}
    }

    /**
     * On each timer tick, count the tick; after enough ticks increment the
     * seconds counter and repaint it in the status bar.
     */
    private final void tickTimer() {
	if (timerRunning) {
	    // A second is counted every 10 ticks at the 100 ms pace.
	    if (++tickCounter >= 10) {
		tickCounter = 0;
		// Stops at 999, the most the three-digit counter shows, and repaints only the seconds
		// area.
		if (seconds < 999) {
		    seconds++;
		    repaint(102
			    , 3
			    , 21
			    , 11
			); 
		}
	    }
	}
    }

    // 
    //
    // Implementation of Runnable
    //
    

    public void run() {
	// Tick roughly every 100ms, measuring the time the tick itself took.
	long pause = 100L;
	// Each pass sleeps only for the rest of the 100 ms after the tick, so a slow tick shortens the
	// sleep instead of stretching the period; a tick longer than 100 ms skips the sleep.
	long now = System.currentTimeMillis();
	while (timerThread != null) {
	    tickTimer();
	    long elapsed = System.currentTimeMillis() - now;
	    if (elapsed < pause) {
		try {
		    Thread.sleep(pause - elapsed);
		} catch (InterruptedException ex) {
		    // Do nothing.
		}
	    }
	    now = System.currentTimeMillis();
	}
    }


    //
    // miscroutines
    //

    private static final void deleteBoard() {
	try {
	    // Any failure, such as the store not existing, is ignored.
	    RecordStore.deleteRecordStore("Board");
	} catch (RecordStoreException e) {
	    // Oh well.
	}
    }
    

    /**
     * Returns the first record of the store, or null when the store does not exist (it is opened
     * without create), is empty or cannot be read. The store is closed whenever it was opened.
     */
    static final byte[] readRecord(String storeName) {
	RecordStore rs = null;
	byte[] ret = null;
	try {
	    rs = RecordStore.openRecordStore(storeName, false);
	    RecordEnumeration re = rs.enumerateRecords(null, null, false);
	    if (re.hasNextElement()) {
		ret = rs.getRecord(re.nextRecordId());
	    }
	} catch (RecordStoreException e) {
	    ret = null;
	} finally {
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (RecordStoreException e) {
		    // Oh well.
		}
	    }
	}
	return ret;
    }

    final boolean loadBoard() {
	byte[] data = readRecord("Board");
	// 136 bytes is 132 cell bytes plus a 4-byte seconds value; any other size is treated as no
	// saved game.
	if (data  == null || data.length != 136) {
	    return false;
	}
	unpackBoard(data);
	return true;
    }

    private final void unpackBoard(byte[] data) {
	// minesLeft is rebuilt as 20 minus the flags found, and the clock stays stopped until the next
	// select or resume.
	this.minesLeft = 20;
	this.cursorVisible = true;
	this.timerRunning = false;
	for (int i = 0; i < 12; i++) {
	    for (int j = 0; j < 11; j++) {
		// Each byte packs the cell code times 2 plus the mine bit; e.g. 21 unpacks to code 10
		// (flag) over a mine.
		final byte d = data[(i * 11) + j];
		this.cells[i][j] = (byte) (d / 2);
		this.mines[i][j] = (d % 2) == 1;
		if (this.cells[i][j] == 10) {
		    this.minesLeft--;
		}
	    }
	}
	this.seconds = readInt(data, 132);
    }
    


    private final byte[] packBoard() {
	// Byte i*11+j holds cell (i, j), so cells fill offsets 0 to 131 and the seconds fill 132 to
	// 135. The largest code, 13, packs to 27, well inside a byte.
	byte[] rc = new byte[136];
	for (int i = 0; i < 12; i++) {
	    for (int j = 0; j < 11; j++) {
		rc[(i * 11) + j] =
		    (byte) ((this.cells[i][j] * 2) + (this.mines[i][j] 
						      ? 1 : 0));
	    }
	}
	writeInt(rc, 132, this.seconds);
	return rc;
    }
    

    final boolean saveBoard() {
	return writeRecord("Board", packBoard());
    }
    

    static final boolean saveBestTime(int time) {
	byte[] b = new byte[4];
	writeInt(b, 0, time);	
	return writeRecord("BestTime", b);
    }


    /**
     * Keeps a single record per store: the first record is overwritten, or one is added to an
     * empty or new store. Returns false on any record store failure, including one on close.
     */
    static final boolean writeRecord(String storeName, byte[] data) {
	boolean ok = false;
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(storeName, true);
	    if (rs != null) {
		RecordEnumeration re = rs.enumerateRecords(null, null, 
							   false);
		if (re.hasNextElement()) {
		    rs.setRecord(re.nextRecordId(), data, 0, data.length);
		} else {
		    rs.addRecord(data, 0, data.length);
		}
		ok = true;
	    }
	} catch (RecordStoreException e) {
	    ok = false;
	} finally {
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (RecordStoreException e) {
		    ok = false;
		}
	    }
	}
	return ok;
    }


    private static final void writeInt(byte[] data, int offset, int num) {
	// Big-endian, most significant byte first; e.g. 300 becomes 0, 0, 1, 44.
	data[offset + 0] = (byte) (0xff & (num >> 24));
	data[offset + 1] = (byte) (0xff & (num >> 16));
	data[offset + 2] = (byte) (0xff & (num >> 8));
	data[offset + 3] = (byte) (0xff & (num >> 0));
    }

    private static final int readInt(byte[] data, int offset) {
	// Masking each byte with 0xff undoes sign extension, so a stored 200 reads back as 200 rather
	// than -56.
	return ((0xff & data[offset + 0]) << 24) 
	    | ((0xff & data[offset + 1]) << 16)
	    | ((0xff & data[offset + 2]) << 8) 
	    | (0xff & data[offset + 3]);
    }

    /**
     * 999 is the fallback when nothing valid is stored, which also makes it the slowest time the
     * counter can show.
     */
    static final int loadBestTime() {
	byte[] data = readRecord("BestTime");
	if (data == null || data.length != 4) {
	    return 999;
	}
	return readInt(data, 0);
    }


}
