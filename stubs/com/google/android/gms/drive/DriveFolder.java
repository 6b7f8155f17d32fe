/*
 * Stand-in for Google Drive, which no registry serves here: only the members that the backup
 * screen and dialog call. The app folder is a folder under the app's files dir on this device.
 * Not the real library.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder; each file in it is kept in a folder of its own, named by its creation time in
 * milliseconds.
 */
public class DriveFolder extends DriveResource {

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    DriveFolder(File file) {
        super(file);
    }

    /**
     * The folder's files, newest first.
     */
    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        List<Metadata> children = new ArrayList<>();
        File[] entries = file.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                File[] files = entry.listFiles();
                if (files != null && files.length > 0) {
                    children.add(new Metadata(files[0]));
                }
            }
        }
        Collections.sort(children, (a, b) -> b.getCreatedDate().compareTo(a.getCreatedDate()));
        return DriveResult.of(client.isConnected(), new MetadataBuffer(children));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        long created = System.currentTimeMillis();
        while (new File(file, String.valueOf(created)).exists()) {
            created++;
        }
        File entry = new File(file, String.valueOf(created));
        File newFile = new File(entry, changeSet.getTitle());
        boolean success = client.isConnected() && entry.mkdirs();
        if (success) {
            try (FileOutputStream out = new FileOutputStream(newFile)) {
                out.write(contents.getWrittenBytes());
            } catch (IOException e) {
                success = false;
            }
        }
        return DriveResult.of(success, new DriveFile(newFile));
    }
}
