/*
 * Stand-in for Google Drive, which no registry serves here: only the members that the backup
 * screen and dialog call. The app folder is a folder under the app's files dir on this device.
 * Not the real library.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_APPFOLDER = new Scope();
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
