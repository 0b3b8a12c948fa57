/*
 * Drives the application's screens: a splash screen at first start, then an implicit list menu
 * whose entries lead to the board canvas, a best-time alert or an instructions form. One board
 * canvas is created with the MIDlet and reused; New Game resets it, and Continue shows it and
 * starts the clock. The menu is rebuilt each time it is shown, so Continue appears only while the
 * board reports a game in progress. Menu choices are dispatched by the text of the selected entry,
 * so the labels in buildMenu and commandAction must match.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** Minesweeper implementation for J2ME. */
public class Minesweeper extends MIDlet implements CommandListener {
    private List menu = null;
    private Form helpForm = null;
    private Command helpCommand = null;
    private Command selectCommand = null;
    private Command exitCommand = null;
    private Command backCommand = null;

    /**
     * Created in the constructor, which also starts its timer thread and loads any saved board.
     */
    private BoardCanvas board = null;

    /** The default constructor. */
    public Minesweeper() {
	board = new BoardCanvas(this);
	AppContext.instance = new AppContext(this);
	initMenuItems();
	System.err.println("end");
    }

    private final void showSplashScreen() {
	try {
	    System.err.println("showSplashScreen() start");	    
	    SplashScreen splash = new SplashScreen(this);	    
	    Display.getDisplay(this).setCurrent(splash);
	} catch (IOException ex) {
	    // If the logo cannot be loaded, the splash is skipped and the menu is shown directly.
	    showMenu();
	}
    }

    private final void initMenuItems() {
	menu = new List("Chasm", List.IMPLICIT);
	selectCommand = new Command("Select", Command.ITEM, 1);
	exitCommand = new Command("Exit", Command.EXIT, 2);
	menu.addCommand(exitCommand);
    }


    private final void buildMenu()  {
	// Clear menu
	while (menu.size() > 0) {
	    menu.delete(0);
	}
	// Build menu
	if (hasSavedGame()) {
	    menu.append("Continue", null);
	}
	menu.append("New Game", null);
	menu.append("Best time", null);
	menu.append("Instructions", null);
	menu.setCommandListener(this);
    }


    /** Start the application. */
    protected void startApp() throws MIDletStateChangeException {
	// startApp also runs when the application resumes from pause; the splash is shown only when
	// nothing is on screen yet.
	if (Display.getDisplay(this).getCurrent() == null) {
	    showSplashScreen();
	}
    }

    /** Pause the application. Only provided to satisfy the MIDlet interface. */
    protected void pauseApp() {
	// nothing to do here
    }
    
    /** Clean up before destroying the application. */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	notifyDestroyed();
    }

    /**
     * Implementation of CommandListener. Reponds to commands.
     * @param c    the command that was given.
     * @param displayable    the displayable that gave the command.
     */
    public void
    commandAction(Command c, Displayable displayable) {
	
	try {
	    if (displayable == menu) {	
		if (List.SELECT_COMMAND == c) {
		    String selected = menu.getString(menu.getSelectedIndex());
		    System.out.println("selected=" + selected);
		    // These strings must equal those appended in buildMenu.
		    if (selected.equals("Continue")) {
			resumeGame();
		    } else if (selected.equals("New Game")) {
			newGame();
		    } else if (selected.equals("Best time")) {
			onBestTimeSelected();
		    } else if (selected.equals("Instructions")) {
			showInstructions();
		    }
		} else if (c == exitCommand) {
		    // destroyApp calls notifyDestroyed, which ends the application.
		    destroyApp(true);
		}
	    } else if (displayable == helpForm) {
		if (c == backCommand) {
		    showMenu();
		}
	    }
	} catch(Exception ex) {
	    System.err.println("err");       
	    ex.printStackTrace();
	}
    }

    final void showMenu() {
	if (this.menu == null) {
	    initMenuItems();
	}
	buildMenu();
	Display.getDisplay(this).setCurrent(this.menu);
    }



    public final void showBestTime() {
	Alert alert = new Alert("Best time"
				, "Best time:" + BoardCanvas.loadBestTime()
				, null //Image
				, AlertType.INFO);
	Display.getDisplay(this).setCurrent(alert);
    }

    private final boolean hasSavedGame() {
	return !board.isGameOver();
    }


   
    //
    // Command handlers
    //

    final void resumeGame() {
	Display.getDisplay(this).setCurrent(board);
	// keyPressed stops the clock when leaving for the menu; this starts it again with a fresh tick
	// count.
	board.startClock();		
    }

    final void newGame() {
	board.restartGame();
	Display.getDisplay(this).setCurrent(board);
    }

    final void onBestTimeSelected() {
	showBestTime();
    }


    /**
     * A new form and Back command are built on each call; commandAction compares against
     * backCommand to return to the menu.
     */
    final void showInstructions() {
	helpForm = new Form("Chasm");
	helpForm.append("The object of the game is to find all the shasms on the field without dropping in these chasms. You can stay on the cell to open it (5) or mark it as chasm (0). Open cells show adjacent chasms.");
	helpForm.setCommandListener(this);
	backCommand = new Command("Back", Command.BACK, 1);
	helpForm.addCommand(backCommand);
	Display.getDisplay(this).setCurrent(helpForm);
    }


}
