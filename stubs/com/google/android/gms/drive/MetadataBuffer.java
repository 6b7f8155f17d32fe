/*
 * Stand-in for Google Drive, which no registry serves here: only the members that the backup
 * screen and dialog call. The app folder is a folder under the app's files dir on this device.
 * Not the real library.
 */
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }
}
