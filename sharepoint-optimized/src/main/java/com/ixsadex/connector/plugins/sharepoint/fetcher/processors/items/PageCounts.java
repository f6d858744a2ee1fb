package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items;

import com.ixsadex.connector.plugins.sharepoint.helper.SkipReason;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Per-page tallies, classified as they happen, so the page can be summed up at its end.
 */
final class PageCounts {

    /**
     * Plain fields with no synchronization.
     */
    private boolean rowsReceived;
    private int received;
    private int inWindow;
    private int beyond;
    private int emitted;
    private int skipped;
    private final Map<SkipReason, Integer> skippedByReason = new EnumMap<>(SkipReason.class);
    private int outsideFolder;
    private int errored;
    private boolean failed;
    private boolean completed;
    private boolean scopedFolder;
    private Runnable folderLine;

    /**
     * Adds to the totals on every call. A null list still marks rows as received but adds nothing.
     */
    void receive(List<ListItem> items, long windowStart, long windowEnd) {
        rowsReceived = true;
        if (items == null) {
            return;
        }
        received += items.size();
        // The window is (windowStart, windowEnd]: with start 100 and end 200, ids 100, 150, 200
        // and 250 give received 4, inWindow 2 and beyond 1. Null items and null ids count only
        // toward received.
        for (ListItem item : items) {
            Double id = item == null ? null : item.spId();
            if (id == null) {
                continue;
            }
            // above the window end: beyond; above the window start: inside the window
            if (id > windowEnd) {
                beyond++;
            } else if (id > windowStart) {
                inWindow++;
            }
        }
    }

    void outsideFolder() {
        outsideFolder++;
    }

    void emitted() {
        emitted++;
    }

    /**
     * skipped always equals the sum of the per-reason values.
     */
    void skipped(SkipReason reason) {
        skipped++;
        skippedByReason.merge(reason, 1, Integer::sum);
    }

    void errored() {
        errored++;
    }

    /** Marks the page as failed. */
    void failed() {
        failed = true;
    }

    /** Marks the page as completed. */
    void completed() {
        completed = true;
    }

    /** Marks the crawl as scoped to a single folder. */
    void scopedFolder() {
        scopedFolder = true;
    }

    /** Sets the folder line, written later by {@link #writeFolderLine()}. */
    void folderLine(Runnable line) {
        folderLine = line;
    }

    void writeFolderLine() {
        if (folderLine != null) {
            folderLine.run();
        }
    }

    boolean isScopedFolder() {
        return scopedFolder;
    }

    boolean rowsReceived() {
        return rowsReceived;
    }

    int received() {
        return received;
    }

    int inWindow() {
        return inWindow;
    }

    int beyond() {
        return beyond;
    }

    int emittedCount() {
        return emitted;
    }

    int skippedCount() {
        return skipped;
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<SkipReason, Integer> skippedByReason() {
        return skippedByReason;
    }

    int outsideFolderCount() {
        return outsideFolder;
    }

    int erroredCount() {
        return errored;
    }

    /** True when the page failed or did not complete. */
    boolean aborted() {
        return failed || !completed;
    }
}
