/*
 * Stand-in for Google Drive, which no registry serves here: only the members that the backup
 * screen and dialog call. The app folder is a folder under the app's files dir on this device.
 * Not the real library.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file's contents: read from its file once opened, or written for a new file.
 */
public class DriveContents {
    private final File file;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(File file) {
        this.file = file;
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public OutputStream getOutputStream() {
        return written;
    }

    /**
     * Drops what was written; the contents are not used again.
     */
    public void discard(GoogleApiClient client) {
        written.reset();
    }

    byte[] getWrittenBytes() {
        return written.toByteArray();
    }
}
