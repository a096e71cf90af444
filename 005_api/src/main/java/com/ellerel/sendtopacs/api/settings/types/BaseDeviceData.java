/*
 * Holds the common fields of a device reached by address and port: id, description, aet, address,
 * port, charset and a selected flag. valid() decides whether the entry has enough to connect with.
 * PacsDeviceData and WorklistDeviceData extend it. String getters pass fields through
 * Common.getString, while valid() reads the raw fields.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class BaseDeviceData {
    private String id;
    private String description;
    private String aet;
    private String address;
    /**
     * Defaults to 0, which valid() rejects until setPort gives a positive value.
     */
    private int port;
    private String charset;
    private boolean selected;

    public String getId() {
        return Common.getString(id);
    }

    public String getDescription() {
        return Common.getString(description);
    }

    public String getAet() {
        return Common.getString(aet);
    }

    public String getAddress() {
        return Common.getString(address);
    }

    public String getCharset() {
        return Common.getString(charset);
    }

    /**
     * True only when aet is non-null and non-empty, Common.isEmpty reports address as not empty,
     * and port is above zero. For example, aet "X", address "host" and port 0 gives false.
     */
    public boolean valid() {
        if (aet == null || aet.isEmpty() || Common.isEmpty(address) || port <= 0) {
            return false;
        }
        return true;
    }

    public int getPort() {
        return port;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAet(String aet) {
        this.aet = aet;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String toString() {
        return "BaseDeviceData(id=" + this.getId() + ", description=" + this.getDescription() + ", aet=" + this.getAet() + ", address=" + this.getAddress() + ", port=" + this.getPort() + ", charset=" + this.getCharset() + ", selected=" + this.isSelected() + ")";
    }
}
