/*
 * Describes one sopClass entry: a name, the sopClass string, the file extension it is tied to, and
 * a defaultForAll flag. Fields can be set through the constructors or the setters, and the string
 * getters pass through Common.getString. StationData copies its default list of these entries from
 * ConfigConstants.SOP_CLASS.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class SOPClassData {
    private String name;
    private String sopClass;
    private String fileExt;
    private boolean defaultForAll;

    /**
     * The no-argument constructor leaves every string null and defaultForAll false, to be filled
     * in through the setters.
     */
    public SOPClassData() {
    }

    public SOPClassData(String name, String sopClass, String fileExt, boolean defaultForAll) {
        setValues(name, sopClass, fileExt, defaultForAll);
    }

    /**
     * The three-argument form passes false for defaultForAll.
     */
    public SOPClassData(String name, String sopClass, String fileExt) {
        setValues(name, sopClass, fileExt, false);
    }

    private void setValues(String name, String sopClass, String fileExt, boolean defaultForAll) {
        this.name = name;
        this.sopClass = sopClass;
        this.fileExt = fileExt;
        this.defaultForAll = defaultForAll;
    }

    public String getName() {
        return Common.getString(name);
    }

    public String getSopClass() {
        return Common.getString(sopClass);
    }

    public String getFileExt() {
        return Common.getString(fileExt);
    }

    public boolean isDefaultForAll() {
        return defaultForAll;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSopClass(String sopClass) {
        this.sopClass = sopClass;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public void setDefaultForAll(boolean defaultForAll) {
        this.defaultForAll = defaultForAll;
    }

    public String toString() {
        return "SOPClassData(name=" + this.getName() + ", sopClass=" + this.getSopClass() + ", fileExt=" + this.getFileExt() + ", defaultForAll=" + this.isDefaultForAll() + ")";
    }
}
