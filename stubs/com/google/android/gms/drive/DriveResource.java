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

public class DriveResource {

    public interface MetadataResult extends Result {
        Metadata getMetadata();
    }

    final File file;

    DriveResource(File file) {
        this.file = file;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        return DriveResult.of(client.isConnected() && file.exists(), new Metadata(file));
    }
}
