import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// App - the browser's main screen; keys go through the keymap
public final class App
extends Canvas
implements CommandListener {

	/**
	 * Follows through App's constructor: `initItems()` resets every slot to its default, then
	 * `load()` overwrites only the slots whose action code it finds.
	 */
	private Display display;

	// Font size index for Fonts (0 small, 1 medium, 2 large)
	public int fontSize = 0;

	// A '#' press arms the extended key group for the next key press
	private boolean hashPending = false;

	public App(Display display) {

		this.display = display;

		// Keys go through the keymap from the start: defaults, then the stored bindings
		MenuCanvas.initItems();
		// load only overwrites slots whose action code it finds, so rows absent from the record
		// keep the defaults set just before.
		KeymapStore.load();

		// Opens the keymap screen
		addCommand(
			new Command(
				WebClient.messages[12],
				Command.SCREEN,
				1
			)
		);

		setCommandListener(this);
	}

	// True where the page can be drawn turned (MIDP 2.0 Sprite present)
	public static boolean canRotate() {

		try {
			Class.forName("javax.microedition.lcdui.game.Sprite");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	// Info alert with the text, then the given screen
	public void showMessage(String text, Displayable next) {

		display.setCurrent(new Alert(null, text, null, AlertType.INFO), next);
	}

	public void refresh() {

		repaint();
	}

	public final void commandAction(Command c, Displayable s) {

		display.setCurrent(new MenuCanvas(display, this));
	}

	protected final void keyPressed(int i) {

		// A '#' while already armed is not swallowed; it is looked up as an extended key.
		if (!hashPending && i == '#') {

			hashPending = true;
			return;
		}

		short action = MenuCanvas.lookupCode(i, hashPending);
		// Cleared after every lookup, so the extended group covers one key only.
		hashPending = false;

		// Settings
		if (action == -1013) {
			display.setCurrent(new MenuCanvas(display, this));

		// Clear: one sync at a time
		} else if (action == -1016 && PageLoader.cleaning == 0) {
			PageLoader.resetCleaning((byte)1);
			new SyncThread().start();
		}
	}

	// The empty page area; pages are loaded elsewhere
	protected final void paint(Graphics g) {

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
