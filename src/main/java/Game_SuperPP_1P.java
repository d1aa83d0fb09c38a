import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game_SuperPP_1P extends MIDlet
        implements Runnable {

    /**
     * The MIDlet is the only writer of GameEngine.midlet; the canvas it builds is the first and
     * only screen shown here.
     */
    public Game_SuperPP_1P() {
        GameEngine.midlet = this;
        currentDisplayable = gameCanvas = GameEngine.createCanvas();
    }

    public void destroyApp(boolean unconditional) {
        GameEngine.shutdown();
    }

    public void pauseApp() {
        GameEngine.haltApp(true);
    }

    public void startApp() {
    	Displayable d;
        // A null screen leaves the display untouched, and setCurrent is skipped when the screen is
        // already current.
        if ((d = currentDisplayable) != null) {
            currentDisplayable = d;
            if (GameEngine.display.getCurrent() != d) {
                GameEngine.display.setCurrent(d);
            }
        }
        // The engine resumes only when the game canvas is the screen being shown.
        if (currentDisplayable == gameCanvas) {
            GameEngine.resumeApp();
        }
    }

    public void run() {
        // runDepth counts the run calls still inside this method; exceptions are swallowed so the
        // decrement always runs.
        GameEngine.runDepth++;
        try {
	        switch (GameEngine.workerTask) {
	            case 0: {
	                GameEngine.init();
	                break;
	            }
	            case 2: {
	                // Task 2 issues a platform request, waits 100 ms, then shuts down and exits.
	                this.platformRequest(null);
	                GameEngine.sleepMillis(100L);
	                GameEngine.shutdown();
	                this.notifyDestroyed();
	                break;
	            }
	            case 3: {
	                GameEngine.shutdown();
	                this.notifyDestroyed();
	                break;
	            }
	            // Task 4 loads the match assets and clears loading; it is the last case, so no break
	            // is needed.
	            case 4: {
	                GameEngine.loadMatchAssets(0);
	                GameEngine.loading = false;
	            }
	        }
        } catch (Exception e) {}
        GameEngine.runDepth--;
        // The slot is cleared under the task current at exit, which may differ from the one
        // dispatched if a case changed it.
        GameEngine.workerThreads[GameEngine.workerTask] = null;
    }

    public final String getPropertyOrDefault(String key, String defaultValue) {
    	String value;
        // A present property is returned trimmed, but the default is returned exactly as passed.
        if ((value = this.getAppProperty(key)) == null) {
            return defaultValue;
        }
        return value.trim();
    }

    private static GameCanvas gameCanvas;
    private static Displayable currentDisplayable;
}
