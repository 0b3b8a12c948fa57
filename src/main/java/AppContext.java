/** Holds the running MIDlet. */
public class AppContext {
    static AppContext instance = null;

    private Minesweeper midlet;

    AppContext(Minesweeper midlet) {
	this.midlet = midlet;
    }
}
