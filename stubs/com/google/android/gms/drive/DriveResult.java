/*
 * Stand-in for Google Drive, which no registry serves here: only the members that the backup
 * screen and dialog call. The app folder is a folder under the app's files dir on this device.
 * Not the real library.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * The result of a Drive call: its status and the one thing that it gives, null when it failed.
 */
final class DriveResult implements DriveApi.DriveContentsResult, DriveApi.MetadataBufferResult,
        DriveFolder.DriveFileResult, DriveResource.MetadataResult {
    private final Status status;
    private final Object value;

    private DriveResult(boolean success, Object value) {
        this.status = new Status(success);
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    static <R extends Result> PendingResult<R> of(boolean success, Object value) {
        return new PendingResult<>((R) new DriveResult(success, success ? value : null));
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public DriveContents getDriveContents() {
        return (DriveContents) value;
    }

    @Override
    public MetadataBuffer getMetadataBuffer() {
        return (MetadataBuffer) value;
    }

    @Override
    public DriveFile getDriveFile() {
        return (DriveFile) value;
    }

    @Override
    public Metadata getMetadata() {
        return (Metadata) value;
    }
}
