/*
 * Starts the WebClient MIDlet once in headless MicroEmulator, then before each test deletes every
 * record store and restarts it, so each test begins with the default keymap and no stored data.
 * Tests drive the browser and keymap screens by calling their key, pointer and command handlers
 * directly, and use shown() to wait for display changes. They cover keymap navigation, binding,
 * saving, cancel and defaults, lookups for other screens, and the clean key's sync against a local
 * HTTP server.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// WebClientTest - the jobs, run headless in MicroEmulator through the MIDlet
public class WebClientTest {

	static WebClient midlet;
	static Display display;

	@BeforeClass
	public static void start() throws Exception {

		// The manifest is passed as the JAD properties, so getAppProperty("Stats-URL") in startApp
		// reads its value from there.
		Headless.main(new String[]{ "--usesystemclassloader", "--propertiesjad",
			"target/classes/META-INF/MANIFEST.MF", "WebClient" });
		midlet = (WebClient)MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
	}

	// A fresh start on an empty device
	@Before
	public void restart() throws Exception {

		// Removing the "keymap" store makes KeymapStore.load inside the new App fall back to
		// defaults; removing "stats" and cache stores keeps counts from leaking between tests.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			RecordStore.deleteRecordStore(names[i]);
		}
		// Each call builds a new App and replaces WebClient.view, so tests must read view again
		// after a restart.
		midlet.startApp();
		shown(App.class);
	}

	// The screen shown, once one of the type is (the display changes on its event thread)
	static Displayable shown(Class type) throws InterruptedException {

		// Polls up to 250 times at 20 ms, about 5 s; on timeout it still returns whatever is
		// current, so a caller's cast or assertion fails instead.
		for (int i = 0; i < 250 && !type.isInstance(display.getCurrent()); i++) {
			Thread.sleep(20);
		}
		return display.getCurrent();
	}

	static MenuCanvas openKeymap() throws InterruptedException {

		// App.commandAction ignores both arguments and opens a new MenuCanvas, so a null command
		// is enough.
		WebClient.view.commandAction(null, WebClient.view);
		return (MenuCanvas)shown(MenuCanvas.class);
	}

	/**
	 * Returns -1 for an unknown label; bind then presses no down keys and stays on row 0.
	 */
	static int row(String label) {

		for (int i = 0; i < MenuCanvas.items.length; i++) {
			if (label.equals(((Object[])MenuCanvas.items[i])[0])) {
				return i;
			}
		}
		return -1;
	}

	static int selected(MenuCanvas menu) throws Exception {

		// selectedIndex is private, so it is read by reflection.
		Field f = MenuCanvas.class.getDeclaredField("selectedIndex");
		f.setAccessible(true);
		return f.getInt(menu);
	}

	static void command(MenuCanvas menu, int type) {

		// Only the command type varies; the label is empty and the priority fixed.
		menu.commandAction(new Command("", type, 1), menu);
	}

	// On the keymap screen: down to the row, press the keys, OK
	static MenuCanvas bind(String label, int[] keys) throws Exception {

		MenuCanvas menu = openKeymap();
		// Assumes a fresh menu selects row 0 and that -2 moves down one row.
		for (int i = row(label); i > 0; i--) {
			menu.keyPressed(-2);
		}
		for (int i = 0; i < keys.length; i++) {
			menu.keyPressed(keys[i]);
		}
		command(menu, Command.OK);
		return menu;
	}

	// "Домашняя страница" takes '5' from "Ок/Открыть"
	static MenuCanvas saveSwap() throws Exception {

		// Afterwards '5' yields the home page's code '0' and '0' yields '5', as the swap test
		// asserts.
		return bind("Домашняя страница", new int[]{ '5' });
	}

	@Test
	public void startShowsBrowserWhoseCommandOpensKeymapWithSelectedRowHighlighted() throws Exception {

		assertSame(WebClient.view, display.getCurrent());
		MenuCanvas menu = openKeymap();

		Image image = Image.createImage(menu.getWidth(), menu.getHeight());
		menu.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, menu.getWidth() - 2, 3, 1, 1);
		assertEquals(0x2F63D8, pixel[0] & 0xFFFFFF);
		// Rows are Fonts.getHeight(0) + 1 pixels high; with a height of 14, row 1 spans y 15 to 29
		// and y = 19 falls inside it, unselected.
		image.getRGB(pixel, 0, 1, menu.getWidth() - 2, Fonts.getHeight(0) + 5, 1, 1);
		assertEquals(0xEEF4F8, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void moveWrapsPagesAndTaps() throws Exception {

		MenuCanvas menu = openKeymap();
		int last = MenuCanvas.items.length - 1;
		// Rows per screen; a 320-pixel canvas with 15-pixel rows gives 21.
		int page = menu.getHeight() / (Fonts.getHeight(0) + 1);

		menu.keyPressed(-1); // up from the first row
		assertEquals(last, selected(menu));
		menu.keyPressed(-2);
		assertEquals(0, selected(menu));
		menu.keyPressed(-4);
		assertEquals(page, selected(menu));
		menu.keyPressed(-3);
		assertEquals(0, selected(menu));

		menu.pointerPressed(10, 0);
		// A release at y = 2 × (h + 1) + 1 lands inside row 2.
		menu.pointerReleased(10, 2 * (Fonts.getHeight(0) + 1) + 1);
		assertEquals(2, selected(menu));

		menu.pointerPressed(10, 10);
		menu.pointerDragged(10, 40);
		menu.pointerReleased(10, 60);
		assertEquals(page, selected(menu));

		// Page up from the top of a list a whole number of screens high lands on its last page
		int n = 3 * menu.getHeight();
		Object[] rows = new Object[n];
		for (int i = 0; i < n; i++) {
			rows[i] = MenuCanvas.items[i % MenuCanvas.items.length];
		}
		MenuCanvas.items = rows;
		menu.keyPressed(-3);
		menu.keyPressed(-3);
		// With 320 pixels and a page of 21, n is 960 and the selection must lie between 919 and
		// 959.
		assertTrue(selected(menu) > n - 2 * page && selected(menu) < n);
	}

	@Test
	public void aBoundKeySwapsRowsAndHashArmsTheExtendedGroup() throws Exception {

		MenuCanvas menu = openKeymap();

		menu.keyPressed('5'); // on "Домашняя страница"
		assertEquals('0', MenuCanvas.lookupCode('5', false));
		assertEquals('5', MenuCanvas.lookupCode('0', false));

		menu.keyPressed(-2);
		menu.keyPressed('#');
		// '#' arms the extended group, so '0' is bound as the extended key of row 1.
		menu.keyPressed('0');
		assertEquals('1', MenuCanvas.lookupCode('0', true));
		assertEquals(-1001, MenuCanvas.lookupCode('1', false));
	}

	@Test
	public void okSavesShowsSavedAndSurvivesRestart() throws Exception {

		saveSwap();
		assertEquals(WebClient.settingsLabels[3], ((Alert)shown(Alert.class)).getString());

		// Resetting the items in memory means the next assertion only passes if startApp's load
		// reads the saved record back.
		MenuCanvas.initItems();
		midlet.startApp();
		assertEquals('0', MenuCanvas.lookupCode('5', false));
	}

	@Test
	public void cancelDropsUnsavedChanges() throws Exception {

		MenuCanvas menu = openKeymap();
		menu.keyPressed('5');
		command(menu, Command.CANCEL);
		assertSame(WebClient.view, shown(App.class));
		assertEquals('0', MenuCanvas.lookupCode('0', false));

		menu = saveSwap();
		// This change is made after the save and dropped by the cancel, while the saved swap
		// stays.
		menu.keyPressed('1');
		command(menu, Command.CANCEL);
		assertEquals('0', MenuCanvas.lookupCode('5', false));
		assertEquals('1', MenuCanvas.lookupCode('1', false));
	}

	@Test
	public void restoreDefaultsSavesThem() throws Exception {

		// HELP restores the defaults; the restart then checks they were also written to the store.
		command(saveSwap(), Command.HELP);
		assertEquals('0', MenuCanvas.lookupCode('0', false));

		midlet.startApp();
		assertEquals('0', MenuCanvas.lookupCode('0', false));
	}

	@Test
	public void loadMatchesStoredSlotsByActionCode() throws Exception {

		saveSwap();

		// Another row order, as where the rotate row is missing
		Object first = MenuCanvas.items[0];
		// Swapping rows 0 and 1 gives a different row order; load matches by action code, so both
		// lookups are unchanged.
		MenuCanvas.items[0] = MenuCanvas.items[1];
		MenuCanvas.items[1] = first;
		KeymapStore.load();
		assertEquals('0', MenuCanvas.lookupCode('5', false));
		assertEquals('1', MenuCanvas.lookupCode('1', false));
	}

	@Test
	public void lookUpsForOtherScreens() throws Exception {

		assertEquals(-9999, MenuCanvas.lookupCode('#', false));
		assertEquals("Ок/Открыть", MenuCanvas.findLabel((short)'5'));
		assertNull(MenuCanvas.findLabel((short)'#'));
		assertArrayEquals(new char[]{ '0' }, MenuCanvas.getKeyChars((short)1));
		assertArrayEquals(new char[]{ '#', '0' }, MenuCanvas.getKeyChars((short)2));
		assertNull(MenuCanvas.getKeyChars((short)-100));
		assertNull(MenuCanvas.getKeyChars((short)7));
	}

	@Test
	public void browserKeysGoThroughTheKeymap() throws Exception {

		bind("Настройки", new int[]{ '#', '0' });
		// App.keyPressed arms hashPending on '#', then looks '0' up in the extended group and gets
		// the settings code, which opens the keymap screen.
		WebClient.view.keyPressed('#');
		WebClient.view.keyPressed('0');
		assertTrue(shown(MenuCanvas.class) instanceof MenuCanvas);
	}

	// Records that the browser's page loading writes
	static void write(String store, String data) throws Exception {

		RecordStore rs = RecordStore.openRecordStore(store, true);
		// Only ASCII text is written here, so the character count equals the byte count.
		rs.addRecord(data.getBytes(), 0, data.length());
		rs.closeRecordStore();
	}

	// Presses it on the browser screen and waits for the sync to end
	static void pressClean() throws Exception {

		WebClient.view.keyPressed('5');
		// Waits up to about 5 s for the cleaning state to return to 0, which marks the end of the
		// sync.
		for (int i = 0; i < 250 && PageLoader.cleaning != 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, PageLoader.cleaning);
	}

	static int count(String store) throws Exception {

		RecordStore rs = RecordStore.openRecordStore(store, true);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	@Test
	public void syncUploadsStatsToTheServerThenClearsCaches() throws Exception {

		File received = new File("target/stats-received.txt");
		received.delete();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"stubs/StatsServer.java", "8088", received.getPath()).start();
		try {
			// Blocks until the server prints its start line, so the POST cannot arrive before the
			// port is bound.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			write("stats", "a=1;");
			write("stats", "b=2;");
			write("cache1", "page");
			write("cacheImages", "image");
			bind("Очистить", new int[]{ '5' });
			pressClean();

			// 8 bytes are the two records joined in record order; the test expects the request
			// path /stats.
			assertEquals("POST /stats 8 bytes: a=1;b=2;\n",
				new String(Files.readAllBytes(received.toPath()), "UTF-8"));
			assertEquals(0, count("stats"));
			String[] names = RecordStore.listRecordStores();
			for (int i = 0; i < names.length; i++) {
				assertFalse(names[i].startsWith("cache"));
			}
		} finally {
			// Runs in finally so port 8088 is freed even when an assertion fails.
			server.destroy();
		}
	}

	@Test
	public void syncWithoutServerKeepsCachesAndRecordsTheTime() throws Exception {

		write("stats", "a=1;");
		write("cache1", "page");
		bind("Очистить", new int[]{ '5' });
		PageLoader.setLastCleanTime(0);

		// One sync at a time: a press while one runs starts none
		PageLoader.resetCleaning((byte)1);
		WebClient.view.keyPressed('5');
		Thread.sleep(300);
		assertEquals(0, PageLoader.lastCleanTime);

		PageLoader.resetCleaning((byte)0);
		// No server is listening here, so the tests expect the upload to fail: the time is still
		// recorded, while stats and caches are kept.
		pressClean();
		assertTrue(PageLoader.lastCleanTime > 0);
		assertEquals(1, count("stats"));
		assertEquals(1, count("cache1"));
	}
}
