package com.norvora.storagemap;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

/**
 * Hosts the folder browser. StorageRootBrowser sets its own start folder and mode, so the
 * arguments the library reads from the intent are not handed on.
 */
public class StorageRootBrowserActivity extends AbstractFilePickerActivity<File> {
    @Override
    protected AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple,
                                                          boolean allowCreateDir, boolean allowExistingFile,
                                                          boolean singleClick) {
        return new StorageRootBrowser();
    }
}
