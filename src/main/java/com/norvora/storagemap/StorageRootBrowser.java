package com.norvora.storagemap;

import android.os.Environment;
import android.view.View;

import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

/**
 * This browser starts at the external storage directory of the device.
 */
public class StorageRootBrowser extends FilePickerFragment {
    public StorageRootBrowser() {
        super();
        File path = Environment.getExternalStorageDirectory();
        setArgs(path.getPath(), MODE_DIR, false, false, true, false);
    }

    @Override
    public void onClickDir(View view, AbstractFilePickerFragment<File>.DirViewHolder holder) {
        super.onClickDir(view, holder);
    }

    /**
     * Finishes the hosting activity after the default handling.
     */
    @Override
    public void onClickOk(View view) {
        super.onClickOk(view);
        // After the default handling, the hosting activity is closed.
        getActivity().finish();
    }
}
