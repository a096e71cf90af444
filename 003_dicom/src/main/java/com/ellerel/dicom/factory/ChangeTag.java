/*
 * Describes one edit for BaseAttributes.changeTags. A plain value replaces a tag only when it is
 * present. With setIfNotExist, the tag is also created when absent. The remove form carries a null
 * value and deletes the tag only when it is present.
 */
package com.ellerel.dicom.factory;

public class ChangeTag {
    private final int tag;
    private final String value;
    private final boolean setIfNotExist;
    private final boolean remove;

    public ChangeTag(int tag, String value) {
        this.tag = tag;
        this.value = value;
        this.remove = false;
        this.setIfNotExist = false;
    }

    /**
     * setIfNotExist false makes this behave like the two-argument constructor.
     */
    public ChangeTag(int tag, String value, boolean setIfNotExist) {
        this.tag = tag;
        this.value = value;
        this.remove = false;
        this.setIfNotExist = setIfNotExist;
    }

    public ChangeTag(int tag, boolean remove) {
        this.tag = tag;
        this.value = null;
        this.remove = remove;
        this.setIfNotExist = false;
    }

    public int getTag() {
        return this.tag;
    }

    public String getValue() {
        return this.value;
    }

    public boolean isRemove() {
        return this.remove;
    }

    public boolean isSetIfNotExist() {
        return this.setIfNotExist;
    }

    @Override
    public String toString() {
        return "{tag=" + this.tag + ", value='" + this.value + '\'' + ", setIfNotExist=" + this.setIfNotExist + ", remove=" + this.remove +'}';
    }
}
