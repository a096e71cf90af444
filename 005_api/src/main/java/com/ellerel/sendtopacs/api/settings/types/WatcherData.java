/*
 * Pairs an id with a directory string. Both start null, are set through the setters and are read
 * back through Common.getString.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class WatcherData {
    private String id;
    private String directory;

    public String getId() {
        return Common.getString(id);
    }

    public String getDirectory() {
        return Common.getString(directory);
    }

    public String toString() {
        return "WatcherData(id=" + this.getId() + ", directory=" + this.getDirectory() + ")";
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }
}
