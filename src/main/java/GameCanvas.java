import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
        implements Runnable,
        CommandListener {

	private int pressX, pressY;
	private long lastPressTime = 0L;
	private static int dragKey;

    public GameCanvas() {
    	setFullScreenMode(true);
    }

    /**
     * Visibility changes are ignored when the Glu-Ignore-Notify property is set; pauseApp and
     * startApp still pause and resume.
     */
    public final void hideNotify() {
        if (!GameEngine.ignoreNotify) {
            GameEngine.haltApp(true);
        }
    }

    public final void showNotify() {
        if (!GameEngine.ignoreNotify) {
            GameEngine.resumeApp();
        }
    }

    public final void pointerPressed(int x, int y) {
        // Touch input only counts in game state 101; elsewhere presses, drags and releases are
        // ignored.
        if (GameEngine.gameState != 101) {
            return;
        }
        // a quick second tap acts as the '*' key
        if (System.currentTimeMillis() - lastPressTime < 300L) {
            GameEngine.handleKey(KEY_STAR, true);
            return;
        }
        this.lastPressTime = System.currentTimeMillis();
        this.pressX = x;
        this.pressY = y;
    }

    // dragging away from the press point is mapped to the keypad direction keys
    public final void pointerDragged(int x, int y) {
        if (GameEngine.gameState != 101) {
            return;
        }
        dragKey = KEY_NUM5;
        // The threshold is 40 pixels from the press point; vertical movement is checked last, so a
        // diagonal drag ends on KEY_NUM8 or KEY_NUM2.
        if (x - pressX > 40) {
            GameEngine.handleKey(GameCanvas.dragKey, false);
            dragKey = KEY_NUM6;
        } else if (x - pressX < -40) {
            GameEngine.handleKey(GameCanvas.dragKey, false);
            dragKey = KEY_NUM4;
        }
        if (y - pressY > 40) {
            GameEngine.handleKey(GameCanvas.dragKey, false);
            dragKey = KEY_NUM8;
        } else if (y - pressY < -40) {
            GameEngine.handleKey(GameCanvas.dragKey, false);
            dragKey = KEY_NUM2;
        }
        GameEngine.handleKey(GameCanvas.dragKey, true);
    }

    public final void pointerReleased(int x, int y) {
        if (GameEngine.gameState != 101) {
            return;
        }
        // Releasing lifts whichever key the last drag pressed; with no drag since start it is 0 or
        // the stale key from before.
        GameEngine.handleKey(GameCanvas.dragKey, false);
    }

    public final void keyPressed(int key) {
        GameEngine.handleKey(key, true);
    }

    public final void keyReleased(int key) {
        GameEngine.handleKey(key, false);
    }

    public final void run() {
        GameEngine.gameLoop();
    }

    public final void paint(Graphics g) {
        GameEngine.render(g);
    }

    public final void commandAction(Command c, Displayable d) {
        GameEngine.handleCommand(c);
    }

    public final void sizeChanged(int newWidth, int newHeight) {
        GameEngine.setCanvasSize(newWidth, newHeight);
    }

}
