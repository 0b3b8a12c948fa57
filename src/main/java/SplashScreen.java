/*
 * Shows a logo on a full-screen canvas and switches to the menu either after 1.5 seconds on its
 * own thread or at the first key press, whichever comes first; once the first of these has run,
 * the active flag makes a later call to dismiss do nothing.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends FullCanvas implements Runnable {
    Minesweeper midlet;
    private Image logo;
    private boolean active = false;

    Thread splashThread;

    public SplashScreen(Minesweeper midlet) throws IOException {
	this.midlet = midlet;
	
	logo = Image.createImage("/logo.png");
	// Set before the thread starts, so run() can dismiss the screen.
	active = true;

	splashThread = new Thread(this);
	splashThread.start();
    }


    private void dismiss() {
	if (active) {
	    active = false;
	    midlet.showMenu();
	}
    }

    protected void keyPressed(int keyCode) {
	dismiss();
    }


    public void paint(Graphics g) {
 	System.err.println("SplashScreen::paint! " + logo);
	if (logo != null) {
	    g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
    }

    public void run() {
	try {
	    Thread.sleep(1500);
	} catch (InterruptedException ex) {
	    //nothing
	}
	dismiss();
    }

}
