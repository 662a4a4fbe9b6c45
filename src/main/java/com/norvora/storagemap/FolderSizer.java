/*
 * Measures folder trees in whole kilobytes by recursive walk, storing each finished folder's total
 * size in a SizeCache and its count of non-empty files in a counts map. A static set shared by all
 * callers records entries judged to be links or unresolvable. A fastCheck walk fills it, and a
 * later walk without fastCheck skips those same entries cheaply. The walk stops on cancellation of
 * the given AsyncTask and reports each file's size to an optional listener.
 */
package com.norvora.storagemap;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class FolderSizer {
    private static DecimalFormat sizeFormat = new DecimalFormat();

    public static long folderSize(File folder, boolean fastCheck,
                                  HashMap<File, Integer> counts, ProgressListener progress,
                                  SizeCache sizes, FileFilter filter, boolean parentAccepted,
                                  AsyncTask task) {
        if (task.isCancelled()) {
            Log.d("folderSize - top"," Cancelled - folderSize top");
            return 0;
        }

        // return cached size
        if (counts.containsKey(folder)) {
            // A folder counts as finished when it has a counts entry; its size then comes from the
            // cache, or 0 if that has none.
            Long cachedSize = sizes.getSizeFor(folder);
            return cachedSize != null ? cachedSize.longValue() : 0;
        }

        // skip seen files
        if (isSkipped(folder, fastCheck)) return 0;

        // Once a folder passes the filter, everything below it is accepted through parentAccepted;
        // with no filter everything is accepted.
        boolean accept = parentAccepted || (filter == null || filter.accept(folder));

        long size = 0;
        int count = 0;
        for (File f : listChildren(folder)) {
            if (task.isCancelled()) {
                Log.d("folderSize - middle"," Async task cancelled - folderSize");
                return 0;
            }

            // skip seen files
            if (isSkipped(f, fastCheck)) continue;

            if (f.isFile()) {
                // skip files filtered out
                if (filter != null && !accept && !filter.accept(f)) continue;

                long fileSize = fileSizeKb(f);
                size += fileSize;
                // count only files with size greater than 0kb
                count = (fileSize > 0L) ? (count + 1) : count;
                // Files under 1024 bytes add 0 and are not counted, though they are still reported
                // to the listener.
                if (progress != null) progress.onFileScanned(fileSize);
            } else {
                size += folderSize(f, fastCheck, counts, progress, sizes, filter, accept, task);
                // a subfolder abandoned on cancel has no count, so this folder is abandoned too
                if (task.isCancelled()) return 0;
                count += counts.get(f).intValue();
            }
        }

        // save (total) size and (total) count
        sizes.putSize(folder, size);
        // Nothing is stored until all children finish, so a cancelled walk leaves no partial
        // totals behind.
        counts.put(folder, count);

        return size;
    }


    /**
     * Below 1024 kb shows whole kilobytes, below 1024 Mb one decimal of megabytes, otherwise two
     * decimals of gigabytes; 1536 kb gives 1.5 Mb and 2097152 kb gives 2 Gb.
     */
    static String formatSize(long kiloBytes) {
        String size = "0";
        String sizeScale = "";
        sizeFormat.setMaximumFractionDigits(2);
        if (kiloBytes < 1024L) {
            sizeFormat.setMaximumFractionDigits(0);
            size = sizeFormat.format(kiloBytes);
            sizeScale = "kb";
        } else if (kiloBytes < 1048576L) {
            sizeFormat.setMaximumFractionDigits(1);
            float val = kiloBytes / 1024.0F;
            size = sizeFormat.format(val);
            sizeScale = "Mb";
        } else {
            sizeFormat.setMaximumFractionDigits(2);
            float val = kiloBytes / 1048576.0F;
            size = sizeFormat.format(val);
            sizeScale = "Gb";
        }
        return size + " " + sizeScale;
    }

    public static String getExtension(File file) {
        String name = file.getName();
        // With no dot, lastIndexOf gives -1 and the whole name is returned; a.tar.gz gives gz.
        return name.substring(name.lastIndexOf(".") + 1);
    }

    private static HashSet<File> seenFiles = new HashSet<>();

    public static boolean isSkipped(File file, boolean fastCheck) {
        boolean isSkipped = false;
        if (!fastCheck) {
            // only skip files an earlier check has marked
            isSkipped = seenFiles.contains(file);
        } else {
            File left = null, right = null;
            if (file.getParent() == null) {
                left = file;
            } else {
                try {
                    // Only the parent is made canonical, so links higher up the path are resolved
                    // and the comparison below reacts only to the last name.
                    File parent = file.getParentFile().getCanonicalFile();
                    left = new File(parent, file.getName());
                } catch (IOException e) {
                    // virtual files -> skipping
                    seenFiles.add(file);
                    return true;
                }
            }
            try {
                right = left.getCanonicalFile();
                isSkipped = !right.equals(left.getAbsoluteFile());
                // symbolic links -> skipping
                if (isSkipped) seenFiles.add(file);
            } catch (IOException e) {
                // virtual files -> skipping
                seenFiles.add(file);
                return true;
            }
        }
        return isSkipped;
    }

    public static long fileSizeKb(File f) {
        assert(f.isFile());
        // Integer division rounds down, so 1500 bytes gives 1.
        return f.length() / 1024;
    }

    public static ArrayList<File> listChildren(File folder) {
        // A null folder, a plain file or an unreadable directory gives an empty list.
        ArrayList<File> children = new ArrayList<File>();
        if (folder != null) {
            File[] files = folder.listFiles();
            if (files != null) {
                Collections.addAll(children, files);
            }
        }
        return children;
    }

    public interface ProgressListener {
        void onFileScanned(long kb);
    }
}
