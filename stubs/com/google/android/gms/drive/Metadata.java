/*
 * Stand-in for Google Drive, which no registry serves here: only the members that the backup
 * screen and dialog call. The app folder is a folder under the app's files dir on this device.
 * Not the real library.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.util.Date;

/**
 * What Drive knows of a file: its title, size and creation time are read from the file itself.
 */
public class Metadata {
    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    public String getOriginalFilename() {
        return file.getName();
    }

    public long getFileSize() {
        return file.length();
    }

    public Date getCreatedDate() {
        return new Date(Long.parseLong(file.getParentFile().getName()));
    }
}
