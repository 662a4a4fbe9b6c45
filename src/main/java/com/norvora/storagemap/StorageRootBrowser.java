package com.norvora.storagemap;

import android.os.Environment;
import android.view.View;

import java.io.File;

/**
 * This browser starts at the external storage directory of the device.
 */
public class StorageRootBrowser extends com.c.a.e {
    public StorageRootBrowser() {
        super();
        File path = Environment.getExternalStorageDirectory();
        a(path.getPath(), 1, false, false, true, false);
    }

    @Override
    public void a(View np, com.c.a.b<File>.b_2 holder) {
        super.a(np, holder);
    }

    /**
     * Finishes the hosting activity after the default handling.
     */
    @Override
    public void c(View np) {
        super.c(np);
        // After the default handling, the hosting activity is closed.
        i().finish();
    }
}
