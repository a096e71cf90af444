/*
 * Extends the base device fields with a decompress flag. Its toString reports only that flag, not
 * the inherited fields.
 */
package com.ellerel.sendtopacs.api.settings.types;

public class PacsDeviceData extends BaseDeviceData {
    private boolean decompress;

    public boolean isDecompress() {
        return decompress;
    }

    public void setDecompress(boolean decompress) {
        this.decompress = decompress;
    }

    public String toString() {
        return "PacsDeviceData(decompress=" + this.isDecompress() + ")";
    }
}
