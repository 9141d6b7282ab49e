/*
 * Keeps a table of ten scores and names, ordered highest first, and stores it under the key
 * "HighScores" through SingleItemDB. loadHighScores parses the stored bytes and falls back to a
 * default table when parsing fails. setHighScore inserts a qualifying score and saves at once. The
 * stored form is ten ints followed by each name written as chars and ended by ';'.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object to store high scores
 */
public class HighScores {
	public static final int NUM_SCORES = 10;
	public static MenuScreen menuScreen;

	private int[] scores = new int[NUM_SCORES];

	private String[] names = new String[NUM_SCORES];

	/**
	 * Fills all ten slots; if either array is null or shorter than ten, the remaining slots get
	 * score 0 and name "-".
	 */
	private HighScores(int[] s, String[] n) { // missing entries get defaults
		for (int i = 0; i < NUM_SCORES; ++i) {
			if (s != null && n != null && i < s.length && i < n.length) {
				scores[i] = s[i];
				names[i] = n[i];
			} else {
				scores[i] = 0;
				names[i] = "-";
			}
		}
	}

	/**
	 * Any read error, including null or too-short data, is caught and gives null, which
	 * loadHighScores turns into the default table.
	 */
	private static HighScores parse(byte[] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(bais);
			int[] scores = new int[NUM_SCORES];
			String[] names = new String[NUM_SCORES];
			StringBuffer sb = new StringBuffer();
			char c;
			for (int i = 0; i < NUM_SCORES; ++i) {
				scores[i] = dataStream.readInt();
			}
			for (int i = 0; i < NUM_SCORES; ++i) {
				sb.delete(0, sb.length());
				// ';' ends a name; setHighScore keeps it out of the names.
				while ((c = dataStream.readChar()) != ';') {
					sb.append(c);
				}
				names[i] = sb.toString();
				// Names longer than ten chars are cut to ten on load, the same limit as the name
				// field in MenuScreen.
				if (names[i].length() > 10)
					names[i] = names[i].substring(0, 10);
			}
			dataStream.close();
			bais.close();
			return new HighScores(scores, names);
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] toBytes() { // save to bytes
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(baos);
			for (int i = 0; i < NUM_SCORES; ++i) {
				dataStream.writeInt(scores[i]);
			}
			for (int i = 0; i < NUM_SCORES; ++i) {
				dataStream.writeChars(names[i] + ';');
			}
			dataStream.close();
			byte[] ret = baos.toByteArray();
			baos.close();
			return ret;
		} catch (IOException ioe) {
			return null;
		}
	}

	public int getScore(int pos) {
		if (pos >= 0 && pos < NUM_SCORES) {
			return scores[pos];
		}
		return -1;
	}

	public String getName(int pos) {
		if (pos >= 0 && pos < NUM_SCORES) {
			return names[pos];
		}
		return "";
	}

	public boolean isHighScore(int pts) {
		// Only a score strictly above tenth place qualifies, so tying the last entry is not
		// recorded.
		return pts > scores[NUM_SCORES - 1];
	}

	public boolean setHighScore(int pts, String name) {
		if (!isHighScore(pts))
			return false;
		int i;
		// Moves up while the entry above is <= pts, so a new score lands above equal ones; with
		// 50,40,40,0,... and pts 40 this stops at i = 1.
		for (i = NUM_SCORES - 1; i > 0 && scores[i - 1] <= pts; --i)
			;
		// Shifts entries from i downward by one; the old tenth entry falls off the end.
		for (int j = NUM_SCORES - 1; j > i; --j) {
			scores[j] = scores[j - 1];
			names[j] = names[j - 1];
		}
		scores[i] = pts;
		// ';' ends a name in the saved table, so it is kept out of the name.
		names[i] = name.replace(';', ',');
		saveHighScores(this);
		return true;
	}

	public static void resetHighScores() {
		SingleItemDB.delete("HighScores");
	}

	public static HighScores loadHighScores() {
		HighScores hs = HighScores.parse(SingleItemDB.load("HighScores"));
		if (hs == null)
			hs = new HighScores(null, null);
		return hs;
	}

	public static boolean saveHighScores(HighScores hs) {
		byte data[] = hs.toBytes();
		if (data == null)
			return false;
		return SingleItemDB.save("HighScores", data);
	}

}
