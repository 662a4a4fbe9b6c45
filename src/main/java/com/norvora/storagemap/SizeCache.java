/*
 * Maps folders to kilobyte sizes, keyed by absolute path string so equal paths share one entry.
 */
package com.norvora.storagemap;

import java.io.File;
import java.util.HashMap;

public class SizeCache extends HashMap<String, Long> {
    public Long getSizeFor(File key) {
        return get(key.getAbsolutePath());
    }
    public void putSize(File key, long value) {
        put(key.getAbsolutePath(), value);
    }
}
