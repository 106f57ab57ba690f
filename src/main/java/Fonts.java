import javax.microedition.lcdui.Font;

// Fonts - system plain fonts by size index (0 small, 1 medium, 2 large)
public final class Fonts {

	private static final int[] sizes = new int[]{
		Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
	};

	public static Font getFont(int size) {

		// size must be 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[size]);
	}

	public static int getHeight(int size) {

		return getFont(size).getHeight();
	}

	public static int stringWidth(int size, String s) {

		return getFont(size).stringWidth(s);
	}
}
