import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

// PageLoader - the browser's stats upload, caches and cleaning state
public final class PageLoader {

	// Where the stats go (the Stats-URL app property)
	public static String statsUrl = null;

	// Cleaning state; 0 is idle
	public static byte cleaning = 0;

	// Time of the last cleaning
	public static long lastCleanTime = 0;

	// POST the "stats" records, in record order, as one body; on 200 they are removed
	public static boolean uploadStats() {

		if (statsUrl == null) {
			return false;
		}

		RecordStore rs = null;
		HttpConnection conn = null;

		try {
			rs = RecordStore.openRecordStore("stats", true);
			// IDs from here on are neither sent nor deleted, so records added during the upload
			// survive.
			int last = rs.getNextRecordID();

			conn = (HttpConnection)Connector.open(statsUrl);
			conn.setRequestMethod(HttpConnection.POST);
			OutputStream out = conn.openOutputStream();

			// IDs run from 1 below last; gaps left by deleted records throw and are skipped.
			for (int id = 1; id < last; id++) {
				try {
					out.write(rs.getRecord(id));
				} catch (Exception e) {} // deleted record
			}
			out.close();

			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				return false;
			}

			// Records are removed only after a 200; any other answer keeps them all for the next
			// upload.
			for (int id = 1; id < last; id++) {
				try {
					rs.deleteRecord(id);
				} catch (Exception e) {}
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				// conn or rs is still null where opening failed; the exception is swallowed.
				conn.close();
			} catch (Exception e) {}
			try {
				rs.closeRecordStore();
			} catch (Exception e) {}
		}
	}

	// Delete every record store whose name starts with "cache"
	public static void clearCacheAll() {

		String[] names = RecordStore.listRecordStores();

		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].startsWith("cache")) {
				try {
					RecordStore.deleteRecordStore(names[i]);
				} catch (Exception e) {}
			}
		}
	}

	public static void setLastCleanTime(long time) {

		lastCleanTime = time;
	}

	public static void resetCleaning(byte state) {

		cleaning = state;
	}
}
