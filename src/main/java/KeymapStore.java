import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// KeymapStore - the keymap in RMS: one record of (action code, key slot) pairs
public final class KeymapStore {

	private static final String NAME = "keymap";

	// Store each item's action code and key slot
	public static void save() {

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			for (int i = 0; i < MenuCanvas.items.length; i++) {
				// Each item is an Object[] whose element 1 is {action code, key slot}, so each
				// item writes 4 bytes.
				short[] pair = (short[])((Object[])MenuCanvas.items[i])[1];
				out.writeShort(pair[0]);
				out.writeShort(pair[1]);
			}

			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(NAME, true);

			// One record only: a fresh store gets it as ID 1, and later saves overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	// Set each item's slot from the stored pair with the same action code (row indexes differ
	// between devices); the defaults where nothing is stored
	public static void load() {

		byte[] data = null;

		try {
			RecordStore rs = RecordStore.openRecordStore(NAME, true);

			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {}

		if (data == null) {
			MenuCanvas.initItems();
			return;
		}

		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			// Four bytes per pair; trailing bytes short of a pair are ignored, e.g. 10 bytes give
			// 2 pairs.
			for (int n = data.length / 4; n > 0; n--) {
				short code = in.readShort();
				short slot = in.readShort();

				for (int i = 0; i < MenuCanvas.items.length; i++) {
					short[] pair = (short[])((Object[])MenuCanvas.items[i])[1];
					// Stored codes that match no item are skipped.
					if (pair[0] == code) {
						pair[1] = slot;
					}
				}
			}
		} catch (Exception e) {}
	}
}
