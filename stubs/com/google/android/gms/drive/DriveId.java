/*
 * Stand-in for Google Drive, which no registry serves here: only the members that the backup
 * screen and dialog call. The app folder is a folder under the app's files dir on this device.
 * Not the real library.
 */
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {
    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }
}
