import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// MenuCanvas - keymap configuration menu screen (MIDP)
public final class MenuCanvas
extends Canvas
implements CommandListener {

	// Touch WebClient's string table before the menu data is set up
	static {
		WebClient.messages[12].charAt(0);
	}

	private Display display;
	private App browser;

	// Currently selected row
	private int selectedIndex = 0;

	// Scroll offset (pixels)
	private int scrollOffset = 0;

	// Font size index (App.fontSize)
	private int fontSize = 0;

	// Row height in pixels (cached on construction)
	private int rowHeight = 0;

	// '#' key tracking
	// a '#' press arms the extended key group for the next key press (within 50 s)
	private boolean hashPending = false;
	private long hashPressTime;

	// Menu items list: [ ["label", [code, keySlot]], ... ]
	// static so keymap can be accessed from other screens
	public static Object[] items = null;

	// Touch state
	private boolean dragged = false;
	private int pointerStartY = 0;

	// Canvas dimensions (cached on construction)
	private int width;
	private int height;

	// Key code -> action code mapping for getKeyChars (action code, key code)
	private static short[][] keyCodeMap = new short[][]{
			{ '0', 1 },         // Home page
			{ -1001, 2 },       // Address entry
			{ -1003, 4 },       // Bookmarks
			{ -1006, 5 },       // Search
			{ '*', 14 },        // Refresh page
			{ '9', 11 },        // Forward
			{ '7', 12 },        // Back
			{ -1005, 13 },      // Add bookmark
			{ -1004, 22 },      // Prev window
			{ -1007, 24 },      // Close window
			{ -1009, 30 },      // Copy
			{ -1015, 33 },      // About page
			{ -1008, 44 },      // File manager
			{ -1017, 45 },      // Loader
			{ -1013, -100 },    // Settings
			{ '1', 102 },       // Context menu
			{ '3', 21 },        // Select window
	};

	// For the keyboard shortcuts
	public MenuCanvas(Display display, App browser) {

		this.display = display;
		this.browser = browser;

		// items is static, so defaults and the stored keymap load only for the first instance;
		// later screens reuse them.
		if (items == null) {
			initItems();
			// Load after initItems so stored bindings overwrite the defaults just built.
			KeymapStore.load();
		}

		fontSize = this.browser.fontSize;
		rowHeight = Fonts.getHeight(fontSize) + 1;

		// Disable fullscreen
		setFullScreenMode(false);

		// Cache canvas dimensions
		this.width = getWidth();
		this.height = getHeight();

		// OK button
		addCommand(
			new Command(
				WebClient.commandLabels[2],
				Command.OK,
				1
			)
		);
		// Restore Defaults
		addCommand(
			new Command(
				WebClient.settingsLabels[0],
				Command.HELP,
				1
			)
		);
		// Cancel button
		addCommand(
			new Command(
				WebClient.commandLabels[7],
				Command.CANCEL,
				2
			)
		);

		setCommandListener(this);
	}

	public static void initItems() {

		Vector menu = new Vector();

		// Default key bindings: [label, [action_code, keySlot]]
		menu.addElement(
			new Object[]{
				"Домашняя страница",
	            new short[]{ '0', 48 }
	        });
		menu.addElement(
			new Object[]{
	        	"Контекстное меню",
	            new short[]{ '1', 49 }
	        });
		menu.addElement(
			new Object[]{
	            "Строка вверх",
	            new short[]{ '2', 50 }
	        });
		menu.addElement(
			new Object[]{
	            "Выбрать окно",
	            new short[]{ '3', 51 }
	        });
		menu.addElement(
			new Object[]{
	            "Страница вверх",
	            new short[]{ '4', 52 }
	        });
		menu.addElement(
			new Object[]{
	            "Ок/Открыть",
	            new short[]{ '5', 53 }
	        });
		menu.addElement(
			new Object[]{
	            "Страница вниз",
	            new short[]{ '6', 54 }
	        });
		menu.addElement(
			new Object[]{
	            "Назад",
	            new short[]{ '7', 55 }
	        });
		menu.addElement(
			new Object[]{
	            "Строка вниз",
	            new short[]{ '8', 56 }
	        });
		menu.addElement(
			new Object[]{
	            "Вперёд",
	            new short[]{ '9', 57 }
	        });
		menu.addElement(
			new Object[]{
	            "Обновить страницу",
	            new short[]{ '*', 42 }
	        });
		menu.addElement(
			new Object[]{
	            "Ввод адреса",
	            new short[]{ -1001, -1048 }
	        });
		menu.addElement(
			new Object[]{
	            "Новое окно",
	            new short[]{ -1002, -1049 }
	        });
		menu.addElement(
			new Object[]{
	            "Закладки",
	            new short[]{ -1003, -1050 }
	        });
		menu.addElement(
			new Object[]{
	            "Предыдущее окно",
	            new short[]{ -1004, -1051 }
	        });
		menu.addElement(
			new Object[]{
	            "Добавить закладку",
	            new short[]{ -1005, -1052 }
	        });
		menu.addElement(
			new Object[]{
	            "Поиск",
	            new short[]{ -1006, -1053 }
	        });
		menu.addElement(
			new Object[]{
	        	"Закрыть окно",
	        	new short[]{ -1007, -1054 }
	        });
		menu.addElement(
			new Object[]{
	        	"Файл. менеджер",
	        	new short[]{ -1008, -1055 }
	        });
		menu.addElement(
			new Object[]{
	        	"Копировать",
	        	new short[]{ -1009, -1056 }
	        });
		menu.addElement(
			new Object[]{
	        	"Страница начало/конец",
	        	new short[]{ -1010, -1057 }
	        });
		menu.addElement(
			new Object[]{
	        	"Без изображ./нормально",
	        	new short[]{ -1011, -1042 }
	        });
		menu.addElement(
			new Object[]{
	        	"На весь экран",
	        	new short[]{ -1012, -1035 }
	        });
		menu.addElement(
			new Object[]{
	        	"Настройки",
	        	new short[]{ -1013, -1111 }
	        });
		menu.addElement(
			new Object[]{
	        	"Меню",
	        	new short[]{ -1014, -1111 }
	        });
		menu.addElement(
			new Object[]{
	        	"О странице",
	        	new short[]{ -1015, -1111 }
	        });
		menu.addElement(
			new Object[]{
	        	"Очистить",
	        	new short[]{ -1016, -1111 }
	        });
		menu.addElement(
			new Object[]{
	        	"Загрузчик",
	        	new short[]{ -1017, -1111 }
	        });
		menu.addElement(
			new Object[]{
	        	"Режим день/ночь",
	        	new short[]{ -1018, -1111 }
	        });

		// The rotate entry exists only where rotation is supported, so indexes of later rows
		// differ between devices.
		if (App.canRotate()) {
			menu.addElement(
				new Object[]{
	            	"Повернуть экран",
	            	new short[]{ -1019, -1111 }
	            });
		}

		menu.addElement(
			new Object[]{
		        "Сохр. изображение",
		        new short[]{ -1020, -1111 }
		    });
		menu.addElement(
			new Object[]{
		        "Пред. просмотр",
		        new short[]{ -1021, -1111 }
		    });

		// Copy vector into array
		items = new Object[menu.size()];
		menu.copyInto(items);
		// The Vector is only a builder; items holds the result from here on.
		menu.removeAllElements();
	}

	// Save menu items to keymap and refresh display
	private static void commitItems() {

		// Saves and refreshes only when there is at least one item.
		if (items != null && items.length > 0) {

			KeymapStore.save();

			WebClient.view.refresh();
		}
	}

	// Reload menu items from defaults and apply
	public static void reloadItems() {

		initItems();
		commitItems();
	}

	// Get keySlot of item at index
	private static short getItemSlot(int index) {

		if (items == null || items.length <= 0) {
			return -1111;
		}

		if (index >= 0 && index <= items.length - 1) {
			// Row layout is [label, short[]{actionCode, keySlot}]; index 1 of the inner array is
			// the slot.
			return ((short[])((Object[])items[index])[1])[1];
		} else {
			return -1111;
		}
	}

	// Set keySlot of item at index
	private static void setItemSlot(short slot, int index) {

		if (items == null || items.length <= 0) {
			return;
		}

		if (index >= 0 && index <= items.length - 1) {
			((short[])((Object[])items[index])[1])[1] = slot;
		}
	}

	// Convert a key slot to its displayed characters ('#' prefix for extended keys)
	private static char[] slotToChars(short slot) {

		// -1111 is the unbound slot; several defaults share it, so findLabel returns only the
		// first match for it.
		if (slot == -1111) {
			return null;
		}

		if (slot > 0) {
			return new char[]{ (char)slot };
		} else {
			// Extended slots are stored as -(1000 + char), so -1035 yields '#' then (char)35, i.e.
			// "##"; -1111 means unbound.
			return new char[]{ '#', (char)( -(slot + 1000)) };
		}
	}

	// Find menu item label for a given character code
	public static String findLabel(short code) {

		if (items == null || items.length <= 0) {
			return null;
		}

		boolean found = false;
		int index = 0;

		for (index = 0; index < items.length; index++) {
			// Returns the first item whose slot equals code; with duplicates later items are never
			// found.
			if (code == ((short[])((Object[])items[index])[1])[1]) {
				found = true;
				break;
			}
		}

		if (found) {
			return (String)((Object[])items[index])[0];
		} else {
			return null;
		}
	}

	// Find action code for a given character code and group flag
	public static short lookupCode(int c, boolean useExt) {

		short slot = 0;
		if (useExt) {
			// Maps a key to the stored extended form: '0' (48) becomes -1048, the value an item
			// holds after '#' then '0'.
			slot = (short)(-c - 1000);
		} else {
			slot = (short)c;
		}

		boolean found = false;
		int index = 0;

		for (; items != null && index < items.length; index++) {
			if (getItemSlot(index) == slot) {
				found = true;
				break;
			}
		}

		if (found) {
			return getItemCode(index);
		} else {
			return -9999;
		}
	}

	// Get action code of item at index
	private static short getItemCode(int index) {

		if (items == null || items.length <= 0) {
			return -9999;
		}

		if (index >= 0 && index <= items.length - 1) {
			return ((short[])((Object[])items[index])[1])[0];
		} else {
			return -9999;
		}
	}

	// Get characters bound to a keyboard key code
	public static char[] getKeyChars(short keyCode) {

		boolean found = false;
		short c = 0;

		for (int i = 0; i < keyCodeMap.length; i++) {
			// Matches column 1 of keyCodeMap and returns the keys bound to the action in column 0,
			// or null if unbound.
			if (keyCode == keyCodeMap[i][1]) {
				found = true;
				c = keyCodeMap[i][0];
				break;
			}
		}

		if (!found) {
			return null;
		}

		int index = 0;

		found = false;

		// Assumes items is already set up; with items null this loop throws.
		for (; index < items.length; index++) {
			if (getItemCode(index) == c) {
				found = true;
				break;
			}
		}

		if (found) {
			return slotToChars(getItemSlot(index));
		} else {
			return null;
		}
	}

	protected final void paint(Graphics g) {

		if (items == null) {
			return;
		}

		g.setColor(0xEEF4F8);
		g.fillRect(0, 0, width, height);

		for (int i = 0; i < items.length; i++) {

			int y = i * rowHeight;

			// Rows starting below the visible area are skipped; rows above it are still drawn at
			// negative y.
			if (y - 1 < scrollOffset + getHeight()) {

				int x = 0;

				y -= scrollOffset;

				if (i == selectedIndex) {

					g.setColor(0x2F63D8);
					// The highlight reaches one pixel above and below the row, covering rowHeight
					// + 2 pixels.
					g.fillRect(0, y - 1, width, rowHeight + 2);
				}

				char[] cs = slotToChars(getItemSlot(i));
				String item = (String)((Object[])items[i])[0];

				x += 2;
				y += 1;

				// Column 1: key indicator (character glyphs)
				int x1width = Fonts.stringWidth(fontSize, "State");
				int size = 1;

				if (cs != null) {
					size = cs.length;
				}

				for (int c = 0; c < size; c++) {

					g.setColor(0x2A303F);

					int boxWidth = 0;

					if (size < 2) {
						boxWidth = x1width - 3;
					} else {
						boxWidth = (x1width - 2) / 2 - 1;
					}

					// Two overlapping rects draw a box with cut corners.
					g.fillRect(x, y + 1, boxWidth, rowHeight - 4);
					g.fillRect(x + 1, y, boxWidth - 2, rowHeight - 2);
					g.setColor(0xFFFFFF);
					g.setFont(Fonts.getFont(fontSize));

					if (cs == null) {
						g.drawString(
							"Нет",
							x + boxWidth / 2,
							y,
							Graphics.TOP | Graphics.HCENTER
						);
					} else {
						g.drawString(
							new String(cs, c, 1),
							x + boxWidth / 2,
							y,
							Graphics.TOP | Graphics.HCENTER
						);
					}

					x += boxWidth + 1; // next
				}

				// Column 2: label text
				int x2 = x1width + 5;

				if (i == selectedIndex) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x2A303F);
				}

				g.drawString(" " + item, x2, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void commandAction(Command c, Displayable s) {

		// "Restore Defaults" command
		if (c.getCommandType() == Command.HELP) {

			initItems();
			commitItems();
			repaint();

		// "OK" command
		} else if (c.getCommandType() == Command.OK) {

			// Save current keyslot values back to keymap
			commitItems();
		
			// OK keeps the edits and saves them; Cancel reloads the stored keymap so unsaved swaps
			// are lost.
			browser.showMessage(WebClient.settingsLabels[3], browser);

		// "Cancel" command
		} else if (c.getCommandType() == Command.CANCEL) {
			// Discard changes, restore original display
			KeymapStore.load();
			display.setCurrent(browser);
		}
	}

	protected final void keyPressed(int i) {

		boolean group = hashPending;
		long time = System.currentTimeMillis();

		// Check if the '#' window has expired
		if (time - hashPressTime > 50000L) {

			hashPending = false;
			group = false;
		}

		// Arm hash pending on first '#' press
		if (!hashPending && i == '#') {

			hashPending = true;
			hashPressTime = System.currentTimeMillis();
			return;
		}

		// Any non-'#' key ends the armed state, so the extended group covers exactly one key
		// press.
		hashPending = false;
		int action;

		// Positive codes are character keys and are used as they are; negative codes are device
		// keys mapped to game actions.
		if (i > 0) {
			action = i;
		} else {
			action = getGameAction(i);
		}

		if (action == DOWN) {
			moveSelection(1);
		} else if (action == UP) {
			moveSelection(-1);
		} else if (action == LEFT) {
			scrollPage(-1);
		} else if (action == RIGHT) {
			scrollPage(1);
		} else if (i > 0) {

			int code = 0;

			if (group) {
				// Same encoding as lookupCode: a key pressed while '#' is armed is matched as
				// -(1000 + key code).
				code = -i - 1000;
			} else {
				code = i;
			}

			boolean found = false;
			int index = 0;

			for (; index < items.length; index++) {
				if (getItemSlot(index) == code) {
					found = true;
					break;
				}
			}

			// Pressing a key already bound elsewhere swaps the two rows' slots, so each key stays
			// bound to at most one item.
			if (found && index != selectedIndex) {

				int rowA = selectedIndex;
				int rowB = index;

				if (rowB >= 0 && rowB <= items.length - 1
					&& rowA >= 0 && rowA <= items.length - 1
					&& rowB != rowA) {

					// Keep row B's slot before overwriting it, otherwise both rows would end up
					// with row A's slot.
					short slotB = getItemSlot(rowB);

					setItemSlot(getItemSlot(rowA), rowB);
					setItemSlot(slotB, rowA);
				}
			}
		}

		clampScroll();

		repaint();
	}

	// Ensure selected item is fully visible
	private void clampScroll() {

		if (selectedIndex * rowHeight < scrollOffset) {
			scrollOffset = selectedIndex * rowHeight;
		}

		// If the row's bottom is below the view, scroll so that row becomes the top row.
		if (selectedIndex * rowHeight + rowHeight > getHeight() + scrollOffset) {
			scrollOffset = selectedIndex * rowHeight;
		}
	}

	protected final void pointerPressed(int x, int y) {

		pointerStartY = y;
	}

	protected final void pointerDragged(int x, int y) {
		dragged = true;
	}

	protected final void pointerReleased(int x, int y) {

		// A drag shorter than 16 pixels counts as a tap.
		if (dragged && Math.abs(y - pointerStartY) > 15) {

			int direction = -1;

			if (y - pointerStartY > 1) {
				direction = 1;
			}

			scrollPage(direction);

		} else {

			// Tap: select item at touch row
			int row = y / rowHeight;

			int tapped = scrollOffset / rowHeight + row;

			if (tapped > items.length - 1) {
				return;
			}

			selectedIndex = tapped;

			// Only reached with negative y; selection then wraps to the last item.
			if (selectedIndex < 0) {
				selectedIndex = items.length - 1;
			}

			clampScroll();
			repaint();
		}

		dragged = false;
	}

	// direction: -1 = up, 1 = down
	private void moveSelection(int direction) {
		if (direction == -1) {

			selectedIndex--;

			if (selectedIndex < 0) {
				// Wrap to last item
				selectedIndex = items.length - 1;
			}

		} else if (direction == 1) {

			selectedIndex++;

			if (selectedIndex > items.length - 1) {
				// Wrap to first item
				selectedIndex = 0;
			}
		}
	}

	// direction: -1 = page up, 1 = page down
	private void scrollPage(int direction) {
		if (direction != -1) {
			if (direction != 1) {
				return;
			}
		}

		int curTop = scrollOffset / rowHeight;
		int pageSize = getHeight() / rowHeight;

		if (direction == -1) {
			// Moves the selection a full screen of rows from the top visible row; e.g. top 4, 8
			// rows per page up gives -4.
			selectedIndex = curTop - pageSize;
		} else {
			selectedIndex = curTop + pageSize;
		}

		if (selectedIndex < 0) {
			// Past the top, jumps to the start of the last page: 30 rows of 20 px on 160 px gives
			// 599/160*160/20 = 24.
			selectedIndex = (items.length * rowHeight - 1) / getHeight()
				* getHeight() / rowHeight;
		} else if (selectedIndex > items.length - 1) {
			// Past the end, wraps to the first item.
			selectedIndex = 0;
		}

		clampScroll();
		repaint();
	}
}
