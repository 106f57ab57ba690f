// SyncThread - background sync: uploads the stats and, once they are sent, clears the caches
final class SyncThread
extends Thread {

	public final void run() {

		try {
			// Caches are cleared only after a successful upload; otherwise just the time is
			// recorded.
			if (PageLoader.uploadStats()) {
				PageLoader.clearCacheAll();
			} else {
				PageLoader.setLastCleanTime(System.currentTimeMillis());
			}
		} catch (Throwable t) {}
		finally {
			// Always runs, so the cleaning state resets even if the upload throws.
			PageLoader.resetCleaning((byte)0);
		}
	}
}
