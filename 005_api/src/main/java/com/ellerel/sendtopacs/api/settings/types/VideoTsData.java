/*
 * Pairs a name with a transfer syntax string and a defaultForAll flag. Values are set only through
 * the two constructors via setValues, because the class has no setters, and the string getters go
 * through Common.getString.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class VideoTsData {
    private String name;
    private String transferSyntax;
    private boolean defaultForAll;

    public VideoTsData(String name, String transferSyntax, boolean defaultForAll) {
        setValues(name, transferSyntax, defaultForAll);
    }

    /**
     * The two-argument form leaves defaultForAll false.
     */
    public VideoTsData(String name, String transferSyntax) {
        setValues(name, transferSyntax, false);
    }

    private void setValues(String name, String transferSyntax, boolean defaultForAll) {
        this.name = name;
        this.transferSyntax = transferSyntax;
        this.defaultForAll = defaultForAll;
    }

    public String getName() {
        return Common.getString(name);
    }

    public String getTransferSyntax() {
        return Common.getString(transferSyntax);
    }

    public String toString() {
        return "VideoTsData(name=" + this.getName() + ", transferSyntax=" + this.getTransferSyntax() + ", defaultForAll=" + this.isDefaultForAll() + ")";
    }

    public boolean isDefaultForAll() {
        return this.defaultForAll;
    }
}
