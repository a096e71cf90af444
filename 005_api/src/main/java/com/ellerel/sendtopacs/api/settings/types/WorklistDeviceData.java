/*
 * Extends the base device data with modality, scheduledAet, rootModel and modelLevel. Its toString
 * covers only these four fields, not the inherited ones.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class WorklistDeviceData extends BaseDeviceData {
    /**
     * modality defaults to "OT" and the other three fields to empty strings, so these fields hold
     * non-null values from the start.
     */
    private String modality = "OT";
    private String scheduledAet = "";
    private String rootModel = "";
    private String modelLevel = "";

    public WorklistDeviceData() {
        // Sets the inherited charset to "ISO_IR 100", a DICOM Specific Character Set term, so a
        // new instance has a charset unless setCharset changes it.
        this.setCharset("ISO_IR 100");
    }

    public String getModality() {
        return Common.getString(modality);
    }

    public String getScheduledAet() {
        return Common.getString(scheduledAet);
    }

    public String getRootModel() {
        return Common.getString(rootModel);
    }

    public String getModelLevel() {
        return Common.getString(modelLevel);
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public void setScheduledAet(String scheduledAet) {
        this.scheduledAet = scheduledAet;
    }

    public void setRootModel(String rootModel) {
        this.rootModel = rootModel;
    }

    public void setModelLevel(String modelLevel) {
        this.modelLevel = modelLevel;
    }

    public String toString() {
        return "WorklistDeviceData(modality=" + this.getModality() + ", scheduledAet=" + this.getScheduledAet() + ", rootModel=" + this.getRootModel() + ", modelLevel=" + this.getModelLevel() + ")";
    }
}
