package com.norvora.storagemap;

import android.os.Environment;
import android.view.View;

import java.io.File;

/**
 * This browser starts at the external storage directory of the device.
 */
public class StorageRootBrowser extends com.nononsenseapps.filepicker.FilePickerFragment {
    public StorageRootBrowser() {
        super();
        File path = Environment.getExternalStorageDirectory();
        setArgs(path.getPath(), 1, false, false, true, false);
    }

    @Override
    public void onClickDir(View np, com.nononsenseapps.filepicker.AbstractFilePickerFragment<File>.DirViewHolder holder) {
        super.onClickDir(np, holder);
    }

    /**
     * Finishes the hosting activity after the default handling.
     */
    @Override
    public void onClickOk(View np) {
        super.onClickOk(np);
        // After the default handling, the hosting activity is closed.
        getActivity().finish();
    }
}
