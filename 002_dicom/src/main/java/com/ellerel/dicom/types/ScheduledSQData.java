/*
 * Holds one scheduled procedure step item as a mutable bean. Lombok supplies the setters and
 * toString, and the hand-written getters replace Lombok's, passing each string field through
 * ModuleUtils.getString. The physician name and protocol code list are created on first read so
 * callers can fill them in place, and isEmpty reports whether nothing is set.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.factory.PersonData;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * Lombok's toString reads through getters by default, so printing a fresh instance also creates
 * the empty physician name and code list.
 */
@Getter
@Setter
@ToString
public class ScheduledSQData {

    private String modality;
    private String requestedContrastAgent;
    private String scheduledStationAETitle;
    private String scheduledProcedureStepStartDate;
    private String scheduledProcedureStepStartTime;
    private PersonData scheduledPerformingPhysicianName;
    private String scheduledProcedureStepDescription;
    private String scheduledProcedureStepID;
    private String scheduledStationName;
    private String scheduledProcedureStepLocation;
    private String preMedication;
    private String scheduledProcedureStepStatus;
    private List<CodeSQData> scheduledProtocolCodeSequence;

    public String getModality() {
        return ModuleUtils.getString(modality);
    }

    public String getRequestedContrastAgent() {
        return ModuleUtils.getString(requestedContrastAgent);
    }

    public String getScheduledStationAETitle() {
        return ModuleUtils.getString(scheduledStationAETitle);
    }

    public String getScheduledProcedureStepStartDate() {
        return ModuleUtils.getString(scheduledProcedureStepStartDate);
    }

    public String getScheduledProcedureStepStartTime() {
        return ModuleUtils.getString(scheduledProcedureStepStartTime);
    }

    /**
     * The first call stores a new empty PersonData, so later calls return that same object and
     * edits to it persist.
     */
    public PersonData getScheduledPerformingPhysicianName() {
        if (scheduledPerformingPhysicianName == null) {
            scheduledPerformingPhysicianName = new PersonData();
        }
        return scheduledPerformingPhysicianName;
    }

    public String getScheduledProcedureStepDescription() {
        return ModuleUtils.getString(scheduledProcedureStepDescription);
    }

    public String getScheduledProcedureStepID() {
        return ModuleUtils.getString(scheduledProcedureStepID);
    }

    public String getScheduledStationName() {
        return ModuleUtils.getString(scheduledStationName);
    }

    public String getScheduledProcedureStepLocation() {
        return ModuleUtils.getString(scheduledProcedureStepLocation);
    }

    public String getPreMedication() {
        return ModuleUtils.getString(preMedication);
    }

    public String getScheduledProcedureStepStatus() {
        return ModuleUtils.getString(scheduledProcedureStepStatus);
    }

    /**
     * Returns the stored list, not a copy: getScheduledProtocolCodeSequence().add(code) on a new
     * instance leaves the field holding a one-element list.
     */
    public List<CodeSQData> getScheduledProtocolCodeSequence() {
        if (scheduledProtocolCodeSequence == null) {
            scheduledProtocolCodeSequence = new ArrayList<>();
        }
        return scheduledProtocolCodeSequence;
    }

    /**
     * Reads fields directly rather than through the getters, so the check never creates the lazy
     * defaults. It is true only when ModuleUtils.isEmpty accepts all eleven strings and the code
     * list, and the physician name is null or itself empty.
     */
    public boolean isEmpty() {
        return ModuleUtils.isEmpty(new String[]{
                modality,
                requestedContrastAgent,
                scheduledStationAETitle,
                scheduledProcedureStepStartDate,
                scheduledProcedureStepStartTime,
                scheduledProcedureStepDescription,
                scheduledProcedureStepID,
                scheduledStationName,
                scheduledProcedureStepLocation,
                preMedication,
                scheduledProcedureStepStatus})
                && ModuleUtils.isEmpty(scheduledProtocolCodeSequence)
                && (scheduledPerformingPhysicianName == null || scheduledPerformingPhysicianName.isEmpty());
    }
}
