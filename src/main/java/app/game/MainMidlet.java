/*
 * Builds the game canvas and starts its thread when the MIDlet is constructed, then shows the
 * canvas on the first startApp call, with appState tracking the lifecycle.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public Display display;
    public GameScreen gameCanvas;
    // 1 = loading, 2 = running, 0 = destroyed
    public byte appState = 1;

    public MainMidlet() {
        this.display = Display.getDisplay(this);
        if (this.appState == 1) {
            this.gameCanvas = new GameScreen(this);
            this.gameCanvas.init();
            new Thread(this.gameCanvas).start();
        }
    }

    public void startApp() {
        // The check makes only the first startApp show the canvas; once appState is 2, later calls
        // after a pause change nothing.
        if (this.appState == 1) {
            this.display.setCurrent(this.gameCanvas);
            this.appState = 2;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Only the state flag changes here.
        this.appState = 0;
    }
}
