/*
 * Keeps, for each string key, a list of trace snapshots in ascending time order. `findNearest`
 * scans that list for a snapshot within one time unit of a requested time, stopping at a cutoff.
 * `addSnapshot` either refreshes the coordinates of a snapshot within one unit of the new time, or
 * inserts the new snapshot in order and trims one end entry once the list holds more than three
 * screens of rows. Both public methods lock on the cache, and the lazy `listFor` helper is only
 * called inside those locks.
 */
package edu.pritadex.sonoview.cache;

import edu.pritadex.sonoview.SonoViewManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class SnapshotCache {
    /**
     * Each list stays sorted by ascending time only because `addSnapshot` inserts at the first
     * position whose time is not less than the new one.
     */
    private Map<String, LinkedList<TraceSnapshot>> snapshotsByKey;

    public SnapshotCache() {
        this.snapshotsByKey = new HashMap<>();
    }

    /**
     * Creates and stores an empty list on first use of a key, so even a lookup through
     * `findNearest` adds an entry for an unknown key.
     */
    private LinkedList<TraceSnapshot> listFor(final String key) {
        if (!this.snapshotsByKey.containsKey(key)) {
            this.snapshotsByKey.put(key, new LinkedList<>());
        }
        return this.snapshotsByKey.get(key);
    }

    /**
     * Returns the last snapshot in list order whose time is within 1.0 of `time`, or an empty
     * placeholder snapshot (never null) when none qualifies. Example: times 3.0, 4.2, 4.8 with
     * time 4.5 and `maxTime` 10: 3.0 is 1.5 away and skipped, while 4.2 and 4.8 both qualify, so
     * 4.8 is returned.
     */
    public final TraceSnapshot findNearest(final String key, final double time, final double maxTime) {
        TraceSnapshot bestMatch;
        synchronized (this) {
            bestMatch = new TraceSnapshot();
            for (final TraceSnapshot snapshot : this.listFor(key)) {
                // The break is correct only because the list is time-sorted; every later entry
                // would also be at or past `maxTime`.
                if (snapshot.time >= maxTime) {
                    break;
                }
                if (Math.abs(snapshot.time - time) >= 1.0) {
                    continue;
                }
                bestMatch = snapshot;
            }
        }
        return bestMatch;
    }

    public final void addSnapshot(final String key, final TraceSnapshot snapshotToAdd) {
        synchronized (this) {
            final LinkedList<TraceSnapshot> cachedSnapshots = this.listFor(key);
            TraceSnapshot currentSnapshot = new TraceSnapshot();
            // After the loop, `i` is the index of the first snapshot with time at or after the new
            // one (or the list size if none), and `currentSnapshot` is that entry, or the last
            // entry, or a placeholder when the list is empty.
            int i = 0;
            for (final TraceSnapshot snapshot : cachedSnapshots) {
                currentSnapshot = snapshot;
                if (currentSnapshot.time >= snapshotToAdd.time) {
                    break;
                }
                ++i;
            }
            // The entry before i is taken when it is closer.
            if (i > 0 && Math.abs(snapshotToAdd.time - cachedSnapshots.get(i - 1).time) < Math.abs(snapshotToAdd.time - currentSnapshot.time)) {
                currentSnapshot = cachedSnapshots.get(i - 1);
            }
            // The emptiness check keeps the placeholder's default time from matching. Example:
            // cached 2.0 and 5.0, adding 4.5 gives `i` = 1; 2.0 is 2.5 away, 5.0 is 0.5 away, so
            // only 5.0's coordinates are replaced, and the new time, bounds and weights are
            // dropped.
            if (!cachedSnapshots.isEmpty() && Math.abs(snapshotToAdd.time - currentSnapshot.time) < 1.0) {
                currentSnapshot.setCoords(snapshotToAdd.xCoords, snapshotToAdd.yCoords);
            } else {
                // The snapshot object itself is stored, at `i`, which keeps the list sorted.
                cachedSnapshots.add(i, snapshotToAdd);
                final int size = cachedSnapshots.size();
                // Number of displayed screens the cache holds; trim one entry when it exceeds three
                final int screens = size / SonoViewManager.getSonoViewConfigStore().configuration.getDynAwareDisplayedRows();
                // Integer division, so with 3 rows per screen, 13 entries make 4 screens; a
                // configured row count of zero throws `ArithmeticException`. One entry is dropped
                // from the end farther from the insertion point: with size 13 and `i` = 2, 11 > 2,
                // so the last entry goes.
                if (screens > 3) {
                    if (size - i > i) {
                        cachedSnapshots.remove(cachedSnapshots.size() - 1);
                    } else {
                        cachedSnapshots.remove(0);
                    }
                }
            }
        }
    }
}
