import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Simple class to load in the language file, one string per line.
 * 
 * Works with an iso-8859-1 encoded file (/iso-8859-1.txt) or, failing that,
 * a Utf8 encoded one (/utf8.txt).
 */

public class LanguageLoader {
	public String[] ReadLangFile(int length) {
		String[] toReturn = new String[length];
		// read language file

		try {
			// At most 2000 bytes are used. A longer file is cut off, and unused zero bytes end up
			// on the last line, where trim() strips them.
			byte[] data = new byte[2000];

			// Try & load ISO8859_1

			Class us = getClass();

			InputStream in = us.getResourceAsStream("/iso-8859-1.txt");
			String load;
			if (in != null) {
				DataInputStream dis = new DataInputStream(in);
				try {
					readAll(dis, data);
					dis.close();
				} catch (Exception ex) {
				}

				load = new String(data, "ISO8859_1");
			} else // This language needs the bigger guns :)
			{
				in = us.getResourceAsStream("/utf8.txt");

				if (in != null) {
					DataInputStream dis = new DataInputStream(in);
					readAll(dis, data);
					dis.close();

					load = new String(data, "UTF-8");
					
					
				} else {
					System.err.println("Missing language file!");
					return null;
				}
			}

			int numlines = 0;
			int startpos = 0;
			
			// Each line runs up to the next '\n'. Its leading '\n' is removed by trim(). A file
			// with fewer than length lines makes indexOf return -1, substring throws, and null is
			// returned.
			while (numlines < length - 1) {

				toReturn[numlines] = load.substring(startpos,
						load.indexOf("\n", startpos + 1)).trim();
				startpos = load.indexOf("\n", startpos + 1);

				numlines++;

			}
			// last line
			toReturn[numlines] = load.substring(startpos).trim();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Unable to load language file, returning null. "
					+ ex.toString());
			return null;
		}
		return toReturn;
	}

	/**
	 * A stream may hand out fewer bytes than asked for on one read, so this reads on until the
	 * buffer is full or the stream ends.
	 */
	private static void readAll(InputStream in, byte[] data) throws IOException {
		int n = 0, r;
		while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) {
			n += r;
		}
	}

}
