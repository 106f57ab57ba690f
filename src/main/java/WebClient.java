import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// WebClient - the browser's MIDlet: string tables and the browser screen
public final class WebClient
extends MIDlet {

	// Entries that nothing here reads are empty
	public static String[] messages = new String[]{
		"", "", "", "", "", "", "", "", "", "", "", "",
		"Клавиши"
	};

	public static String[] commandLabels = new String[]{
		"", "", "OK", "", "", "", "", "Отмена"
	};

	public static String[] settingsLabels = new String[]{
		"По умолчанию", "", "", "Сохранено"
	};

	// The browser screen
	public static App view = null;

	protected final void startApp() {

		// Null where the property is absent, which makes uploadStats return false.
		PageLoader.statsUrl = getAppProperty("Stats-URL");

		// Each start builds a new App, which resets and reloads the keymap.
		view = new App(Display.getDisplay(this));
		Display.getDisplay(this).setCurrent(view);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
