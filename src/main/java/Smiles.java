/*
 * Loads a sheet of smiley icons and their text codes on first use, then answers lookups by icon
 * index or by text. Each public method calls loadSmiles while its table is still null, and
 * loadSmiles builds all three tables in one pass. findSmile checks every known text against a
 * message and keeps the longest one it finds.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class Smiles {
	private static Vector		icons;
	private static Hashtable	indexByText;
	private static Hashtable	textByIndex;

	private static int			iconSize;

	// The first line of smiles.txt holds the icon size; every further line lists
	// the tab-separated texts of the next icon, the first one being its primary text.
	private static void loadSmiles() {
		// The tables are created before anything can throw, so after a load error they stay
		// non-null and partly filled, and loading is not retried.
		icons = new Vector();
		indexByText = new Hashtable();
		textByIndex = new Hashtable();
		try {
			Image iconsImage = AppUtils.loadImage("/smiles.png");
			int s, col = 0, line = 0;
			String currLine;
			Boolean currFlag;
			Object primaryText = null;
			ResourceLineReader.open("/smiles.txt");
			while ((currLine = ResourceLineReader.readLine()) != null) {
				if (line == 0) {
					iconSize = Integer.parseInt(currLine);
					(new StringBuffer()).append("Smiles::mIconSize=").append(iconSize).toString();
					col = iconsImage.getWidth() / iconSize;
				} else {
					s = icons.size();
					// Icons are cut row by row, with col icons per row; for example, width 160 and
					// size 16 give col 10, so icon 23 comes from column 3, row 2.
					icons.addElement(Image.createImage(iconsImage, s % col * iconSize, s / col * iconSize, iconSize, iconSize, 0));
					String delim = "\t";
					int delimLen = delim.length();
					int pos = 0;
					// Only the first text on a line becomes the text that getText returns; later
					// texts map to the same index but not back.
					currFlag = new Boolean(true);
					int posEnd;
					// pos jumps past each tab, and once no tab remains the rest of the line is the
					// last text.
					for (; pos < currLine.length(); pos = posEnd + delimLen) {
						posEnd = currLine.indexOf(delim, pos);
						if (posEnd == -1) {
							posEnd = currLine.length();
						}
						String currText = currLine.substring(pos, posEnd);
						// A text repeated on a later line is remapped to that later icon.
						indexByText.put(currText, new Integer(s));
						if (currFlag.booleanValue()) {
							textByIndex.put(new Integer(s), currText);
							currFlag = new Boolean(false);
						}
					}

				}
				line++;
			}
			ResourceLineReader.close();
		} catch (Throwable tr) {
			AppUtils.logError(tr, "Smiles::loadSmiles");
		}
	}

	public static String getText(int idx) {
		if (textByIndex == null) {
			loadSmiles();
		}
		if (textByIndex.containsKey(new Integer(idx))) {
			return (String) textByIndex.get(new Integer(idx));
		}
		return "";
	}

	public static Image getIcon(int idx) {
		if (icons == null) {
			loadSmiles();
		}
		if (icons != null && idx >= 0 && idx < icons.size()) {
			return (Image) icons.elementAt(idx);
		}
		return null;
	}

	public static int getIconSize() {
		if (icons == null) {
			loadSmiles();
		}
		return iconSize;
	}

	public static int getIconCount() {
		if (icons == null) {
			loadSmiles();
		}
		if (icons != null) {
			return icons.size();
		}
		return 0;
	}

	// Returns {position, icon index, text} of the longest smile text found in the given text, or null.
	public static Object[] findSmile(String text) {
		if (indexByText == null) {
			loadSmiles();
		}
		Object arr[] = null;
		if (indexByText != null) {
			for (Enumeration en = indexByText.keys(); en.hasMoreElements();) {
				String str = (String) en.nextElement();
				int pos;
				if ((pos = text.indexOf(str)) != -1) {
					if (arr == null) {
						arr = new Object[3];
					}
					// On equal lengths the text enumerated first wins, and Hashtable leaves that
					// order undefined.
					if (arr[2] == null || ((String) arr[2]).length() < str.length()) {
						arr[0] = new Integer(pos);
						arr[1] = indexByText.get(str);
						arr[2] = str;
					}
				}
			}

		}
		return arr;
	}
}
