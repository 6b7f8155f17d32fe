/*
 * Stand-in for Google Drive, which no registry serves here: only the members that the backup
 * screen and dialog call. The app folder is a folder under the app's files dir on this device.
 * Not the real library.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 1;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    DriveFile(File file) {
        super(file);
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        return DriveResult.of(client.isConnected() && file.isFile(), new DriveContents(file));
    }
}
