/*
 * Models one storage volume and caches folder sizes and file counts for it, one set from a full
 * scan and a second from a name-filtered scan. A full scan runs on a background task that resets
 * the caches, walks the tree through FolderSizer and reports the share of used space scanned to a
 * progress bar. filter, delete and clearFilter update the caches afterwards. sizeOf and countOf
 * read whichever set the filtering flag selects, so that set must be filled by a scan first.
 */
package com.norvora.storagemap;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class Drive {
    public File root;
    public String label;
    private final Context context;
    private long totalSpace;
    private long freeSpace;
    private SizeCache sizes = new SizeCache();
    private SizeCache filteredSizes = new SizeCache();
    private HashMap<File, Integer> counts = new HashMap<>();
    private HashMap<File, Integer> filteredCounts = new HashMap<>();
    private boolean filtering = false;
    private String filterText;

    /**
     * Runs reset and a full scan off the main thread. It is also the progress listener, turning
     * each file's kilobytes into a percentage of the drive's used space, and it runs the callback
     * on the main thread when done.
     */
    private class ScanTask extends AsyncTask<Void, Integer, Void> implements FolderSizer.ProgressListener {
        private final Runnable callback;
        private final ProgressBar bar;

        private long scanned = 0;
        /**
         * Lowest percentage still to publish. It rises by one per publish, so after a jump from 3
         * to 10 each following file publishes again until it passes the current value.
         */
        private float nextStep = 1;

        public ScanTask(Runnable callback, ProgressBar bar) {
            this.callback = callback;
            this.bar = bar;
        }

        @Override
        public void onFileScanned(long kb) {

            scanned += kb;
            // Used space is in bytes, and dividing by 1024 puts it in the same kilobytes as
            // scanned; 500,000 kb scanned of 2,000,000 kb used gives 25. Zero used space reports
            // 100 at once, with no division.
            long usedSpace = getUsedSpace() / 1024; // kb

            // percent of used space scanned
            int val = (usedSpace== 0) ? 100 : (int)(100 * scanned / usedSpace);
            if (val < nextStep) return;

            nextStep++;
            publishProgress(val);

            // The walk can still be running at this point, so the spinner change is posted to the
            // main looper, where views must be touched.
            if (val >= 100) {
                // put up the indeterminate spinner while it finishes the callback
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        bar.setIndeterminate(true);
                    }
                });
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            reset();
            scan(this, this);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            callback.run();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // update progress bar
            bar.setProgress(values[0]);
        }
    }


    public Drive(String label, File root, Context context) {
        this.root = root;
        this.label = label;
        this.context = context;

        this.totalSpace = root.getTotalSpace();
        this.freeSpace = root.getFreeSpace();
    }

    private static DecimalFormat percentFormat = new DecimalFormat();

    /**
     * Filtered scans pass fastCheck false and report no progress, so they only skip entries an
     * earlier full scan marked. Full scans detect links themselves.
     */
    private void scan(FolderSizer.ProgressListener progress, AsyncTask task) {
        if (filtering) {
            FolderSizer.folderSize(root, false, filteredCounts, null,
                    filteredSizes, new FileFilter(){
                        @Override
                        public boolean accept(File pathname) {
                            // An empty filter accepts everything; otherwise names match
                            // case-insensitively, and FolderSizer passes a matching folder's
                            // acceptance down to everything below it.
                            return filterText.equals("")
                                    || TextUtils.containsIgnoreCase(pathname.getName(), filterText);
                        }
                    }, false, task);
        } else {
            FolderSizer.folderSize(root, true, counts , progress,
                    sizes, null, false, task);
        }
    }

    /**
     * Deletes children before their directory, because a non-empty directory cannot be removed,
     * and stops at the first failure, which can leave part of the tree deleted.
     */
    private boolean deleteRecursive(File target) {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child:children) {
                    if (!deleteRecursive(child)) {
                        return false;
                    }
                }
            }
        }
        boolean okay = false;
        try {
            okay = target.getAbsoluteFile().delete();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return okay;
    }

    public long sizeOf(File src) {
        long size = 0;
        if (src.isDirectory()) {
            // Folder sizes come only from the active cache and are 0 for a folder that was not
            // scanned; plain files are measured directly.
            SizeCache cache = filtering ? filteredSizes : sizes;
            Long cached = cache.getSizeFor(src);
            if (cached != null) {
                size = cached.longValue();
            }
        } else {
            size = FolderSizer.fileSizeKb(src);
        }
        return size;
    }

    public void reset() {
        sizes.clear();
        filteredSizes.clear();
        counts.clear();
        filteredCounts.clear();
        filtering = false;

        totalSpace = root.getTotalSpace();
        freeSpace = root.getFreeSpace();
    }

    public void scanInBackground(Runnable callback, ProgressBar bar) {
        (new ScanTask(callback, bar)).execute();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Clears only the filtered set and rescans on the calling thread, stopping if task is
     * cancelled; the unfiltered set is left as it was.
     */
    public synchronized void filter(String filterText, AsyncTask task) {
        filteredSizes.clear();
        filteredCounts.clear();
        this.filterText = filterText;
        filtering = true;
        scan(null, task);
    }

    public synchronized boolean delete(File file, AsyncTask task) {
        // prepare to refresh numbers
        ArrayList<File> parents = new ArrayList<>();
        // Collects each ancestor up to and including root; for a file outside root the walk runs
        // to the top of the filesystem.
        File p = file.getParentFile();
        while (p != null) {
            parents.add(p);
            if (p.equals(root)) break;
            p = p.getParentFile();
        }

        // delete file recursively
        if (!deleteRecursive(file)) {
            return false;
        }

        // clear counts/sizes of parents, unfiltered ones too
        for (File parent:parents) {
            // folderSize treats any folder with a counts entry as finished, so ancestors are
            // removed from both sets to force a recount, while sibling folders stay cached and are
            // not walked again.
            filteredCounts.remove(parent);
            filteredSizes.remove(parent);
            counts.remove(parent);
            sizes.remove(parent);
        }

        // refresh parent counts/sizes, the unfiltered pass too while filtering
        if (filtering) FolderSizer.folderSize(root, true, counts, null, sizes, null, false, task);
        scan(null, task);

        return true;
    }

    public int countOf(File file) {
        // log some errors but this should never happen if things stay consistent
        int count = 0;
        if (filtering) {
            if (!filteredCounts.containsKey(file))
                Log.d("fail", "Missing filtered folder " + file.getAbsolutePath());
            count = filteredCounts.containsKey(file) ? filteredCounts.get(file).intValue() : 0;
        } else {
            if (!counts.containsKey(file))
                Log.d("fail", "Missing folder " + file.getAbsolutePath());
            count = counts.containsKey(file) ? counts.get(file).intValue() : 0;
        }
        return count;
    }

    public void clearFilter() {
        filtering = false;
        filteredCounts.clear();
        filteredSizes.clear();
    }

    public String getLabel() {
        return (label != null) ? label : root.getName();
    }

    /**
     * Unlike the scan filter, this matches the whole absolute path, and everything matches when no
     * filter is active.
     */
    boolean matchesFilter(File f) {
        return ((!filtering) || TextUtils.containsIgnoreCase(f.getAbsolutePath(), filterText));
    }

    public String getPath() { return root.getPath(); }
    public long getTotalSpace() {
        return totalSpace;
    }
    public long getUsedSpace() {
        return totalSpace - freeSpace;
    }
    public File getRoot() { return root; }

    public String getPercentText() {
        percentFormat.setMaximumFractionDigits(1);
        // Zero total space shows as full. The division is on longs, so 30 of 120 used gives 25
        // with no fraction.
        return getTotalSpace() == 0L ? "100%" :
                percentFormat.format(100 * getUsedSpace() / getTotalSpace()) + "%";
    }

    public String getSizeText() {
        return FolderSizer.formatSize(getTotalSpace() / 1024);
    }

    public float getUsedFraction() {
        return getTotalSpace() == 0L ? 1.0F : 1.0F * getUsedSpace() / getTotalSpace();
    }

    public float getFreeFraction() {
        return 1.0F - getUsedFraction();
    }

    public String toString() { return getPath(); }
}
