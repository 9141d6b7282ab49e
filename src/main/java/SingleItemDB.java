import javax.microedition.rms.RecordStore;

/**
 * Keeps one byte record under a name: a record store of that name holding a single record, so
 * that it lasts across runs.
 */
public class SingleItemDB {

	/**
	 * Returns the bytes stored under the name, or null when nothing is.
	 */
	public static byte[] load(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			return rs.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	/**
	 * Stores the bytes under the name, replacing what was there.
	 */
	public static boolean save(String name, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(rs);
		}
	}

	public static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// nothing was stored under the name
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
