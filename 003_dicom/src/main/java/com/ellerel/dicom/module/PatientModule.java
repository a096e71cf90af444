/*
 * Keeps the Patient attributes in BaseModule's tag set. Each attribute has a getter, a validating
 * setter that throws IODException on a bad value, and a *Tag setter that writes with a fixed VR.
 * The name goes through a PersonName wrapper built fresh on every call. Other Patient IDs are kept
 * as sequence items that each hold one Patient ID. The Referenced Patient Sequence goes through
 * SOPInstanceReferenceSQMacro. validate() re-runs the setters on stored values, and
 * validate(allTags) checks four attributes before merging with updateWithModuleTags.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.factory.PersonName;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceSQMacro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class PatientModule extends BaseModule {
    /**
     * Matched exactly by contains, so lower-case "m" is rejected.
     */
    public static final List<String> sexOptions = Collections.unmodifiableList(Arrays.asList("M", "F", "O"));

    private static final String PATIENT_NAME = "Patient Name";
    private static final String NAME = "Patient";

    public PatientModule() {
        super(NAME);
    }

    public PatientModule(BaseAttributes tags) {
        super(NAME, tags);
    }

    /**
     * Each name method builds a new PersonName over the same tags with Tag.PatientName, the
     * "Patient Name" label and the flag true, so the methods differ only in which PersonName
     * method they call.
     */
    public PersonName getPatientName() {
        return new PersonName(getTags(), Tag.PatientName, PATIENT_NAME, true);
    }

    public void setPatientName(String value) {
        new PersonName(getTags(), Tag.PatientName, PATIENT_NAME, true).setName(value);
    }

    public void setPatientNameTag(String value) {
        new PersonName(getTags(), Tag.PatientName, PATIENT_NAME, true).setNameTag(value);
    }

    public void setPatientName(PersonData value) {
        new PersonName(getTags(), Tag.PatientName, PATIENT_NAME, true).setName(value);
    }

    public void setPatientNameTag(PersonData value) {
        new PersonName(getTags(), Tag.PatientName, PATIENT_NAME, true).setNameTag(value);
    }

    public String getID() {
        return getTags().getString(Tag.PatientID, "");
    }

    public void setID(String value) {
        // An empty ID skips the LO check but is still handed to setIDTag. Issuer, Ethnic Group and
        // Comments instead write nothing when empty.
        if (!ModuleUtils.isEmpty(value)) {
            if (!VRs.validVrLO(value)) {
                throw new IODException("Bad Patient ID: vr=LO with value='" + value + "'");
            }
        }
        setIDTag(value);
    }

    public void setIDTag(String value) {
        getTags().setString(Tag.PatientID, VR.LO, value);
    }

    public String getBirthDate() {
        return getTags().getString(Tag.PatientBirthDate, "");
    }

    public void setBirthDate(String value) {
        if (!ModuleUtils.isEmpty(value)) {
            if (!VRs.validVrDA(value)) {
                throw new IODException("Bad Patient Birth Date: vr=DA with value='" + value + "'");
            }
        }
        setBirthDateTag(value);
    }

    public void setBirthDateTag(String value) {
        getTags().setString(Tag.PatientBirthDate, VR.DA, value);
    }

    public String getSex(){
        return getTags().getString(Tag.PatientSex, "");
    }

    public void setSex(String value) {
        if (!ModuleUtils.isEmpty(value)) {
            if (!sexOptions.contains(value)) {
                throw new IODException("Bad Patient Sex: available options=" + sexOptions + ", but value='" + value + "'");
            }
        }
        setSexTag(value);
    }

    public void setSexTag(String value) {
        getTags().setString(Tag.PatientSex, VR.CS, value);
    }

    public String getIssuerOfPatientID() {
        return getTags().getString(Tag.IssuerOfPatientID, "");
    }

    public void setIssuerOfPatientID(String value) {
        // When the value is empty nothing is written, so an existing issuer stays.
        if (!ModuleUtils.isEmpty(value)) {
            if (!VRs.validVrLO(value)) {
                throw new IODException("Bad Patient Issuer of Patient ID: vr=LO with value='" + value + "'");
            }
            setIssuerOfPatientIDTag(value);
        }
    }

    public void setIssuerOfPatientIDTag(String value) {
        getTags().setString(Tag.IssuerOfPatientID, VR.LO, value);
    }

    public List<String> getOtherPatientIDsSequencePatientIDs() {
        // Items come back in sequence order, and items with no or an empty Patient ID are dropped.
        // An absent sequence yields a new empty list, never null.
        final List<BaseAttributes> sqItems = getTags().getTagSqItems(Tag.OtherPatientIDsSequence);
        final List<String> items = new ArrayList<>();
        if (!ModuleUtils.isEmpty(sqItems)) {
            sqItems.forEach(item -> {
                // each sequence item stores its ID under Patient ID (0010,0020)
                String value = item.getString(Tag.PatientID, "");
                if (!ModuleUtils.isEmpty(value)) {
                    items.add(value);
                }
            });
        }
        return items;
    }


    public void setOtherPatientIDsSequencePatientIDs(List<String> otherPatientIDs) {
        // A null or empty list leaves the stored sequence as it is. Otherwise the whole sequence
        // is removed and rebuilt with one item per non-empty ID. The IDs are checked inside the
        // loop, so a bad third ID throws after the first two items have been added.
        if (ModuleUtils.isEmpty(otherPatientIDs)) {
            return;
        }
        getTags().remove(Tag.OtherPatientIDsSequence);
        for (String value: otherPatientIDs) {
            if (ModuleUtils.isEmpty(value)) {
                continue;
            }
            if (!VRs.validVrLO(value)) {
                throw new IODException("Bad Patient Other Patient IDs: vr=LO with value='" + value + "'");
            }
            final BaseAttributes item = new BaseAttributes();
            item.setString(Tag.PatientID, VR.LO, value);
            // Called once per ID, each time with a new item that carries only Patient ID. Any
            // other attributes of the removed items are not carried over.
            getTags().setSqItems(Tag.OtherPatientIDsSequence, item);
        }
    }

    /**
     * Unlike the validating setter, this one neither removes the existing sequence first nor runs
     * the LO check.
     */
    public void setOtherPatientIDsSequencePatientIDsTag(List<String> otherPatientIDs) {
        if (ModuleUtils.isEmpty(otherPatientIDs)) {
            return;
        }
        for (String value: otherPatientIDs) {
            if (ModuleUtils.isEmpty(value)) {
                continue;
            }
            final BaseAttributes item = new BaseAttributes();
            item.setString(Tag.PatientID, VR.LO, value);
            getTags().setSqItems(Tag.OtherPatientIDsSequence, item);
        }
    }


    public String getEthnicGroup() {
        return getTags().getString(Tag.EthnicGroup, "");
    }

    public void setEthnicGroup(String value) {
        if (!ModuleUtils.isEmpty(value)) {
            if (!VRs.validVrSH(value)) {
                throw new IODException("Bad Patient Ethnic Group: vr=SH with value='" + value + "'");
            }
            setEthnicGroupTag(value);
        }
    }

    public void setEthnicGroupTag(String value) {
        getTags().setString(Tag.EthnicGroup, VR.SH, value);
    }

    public String getComments() {
        return getTags().getString(Tag.PatientComments, "");
    }

    public void setComments(String value) {
        if (!ModuleUtils.isEmpty(value)) {
            if (!VRs.validVrLT(value)) {
                throw new IODException("Bad Patient Comments: vr=LT with value='" + value + "'");
            }
            setCommentsTag(value);
        }
    }

    public void setCommentsTag(String value) {
        getTags().setString(Tag.PatientComments, VR.LT, value);
    }

    public SOPInstanceReferenceSQMacro getReferencedPatientSequence() {
        // The sequence from getExistingOrNewSq is wrapped with its tag and the label used in the
        // macro's messages.
        return new SOPInstanceReferenceSQMacro(getTags().getExistingOrNewSq(Tag.ReferencedPatientSequence), Tag.ReferencedPatientSequence, "Referenced Patient Sequence");
    }

    public void setReferencedPatientSequence(List<SOPInstanceReferenceMacro> referencedPatientSequence) {
        // The list is checked before setReferencedPatientSequenceTag writes anything.
        SOPInstanceReferenceSQMacro.validate(referencedPatientSequence);
        setReferencedPatientSequenceTag(referencedPatientSequence);
    }

    public void setReferencedPatientSequenceTag(List<SOPInstanceReferenceMacro> referencedPatientSequence) {
        // A null or empty list returns without touching the stored sequence.
        if (ModuleUtils.isEmpty(referencedPatientSequence)) {
            return;
        }
        getReferencedPatientSequence().setSequenceTags(referencedPatientSequence);
    }

    /**
     * Re-runs each setter on the stored values. The other IDs are checked through a spare module,
     * so the stored items keep their attributes other than the ID (e.g. Issuer of Patient ID).
     */
    @Override
    public void validate() {
        final BaseAttributes tags = getTags();
        if (ModuleUtils.isEmpty(tags)) {
            return;
        }
        // The raw stored name string goes to the String overload, so it is parsed and checked as
        // if newly entered.
        setPatientName(tags.getString(Tag.PatientName));
        setID(getID());
        setBirthDate(getBirthDate());
        setSex(getSex());
        setIssuerOfPatientID(getIssuerOfPatientID());
        new PatientModule().setOtherPatientIDsSequencePatientIDs(getOtherPatientIDsSequencePatientIDs());
        setEthnicGroup(getEthnicGroup());
        setComments(getComments());
        // The referenced sequence is checked through the same wrapper used to read and write it.
        getReferencedPatientSequence().validate();
    }

    /**
     * Name, ID, birth date and sex are re-run with "" when valueIsEmptyBoth reports them empty.
     * ID, birth date and sex skip their checks for "", so those calls write the attribute with an
     * empty value rather than throw. The result for the name depends on PersonName.setName.
     */
    @Override
    public void validate(BaseAttributes allTags) {
        if (valueIsEmptyBoth(allTags, Tag.PatientName)) {
            setPatientName("");
        }
        if (valueIsEmptyBoth(allTags, Tag.PatientID)) {
            setID("");
        }
        if (valueIsEmptyBoth(allTags, Tag.PatientBirthDate)) {
            setBirthDate("");
        }
        if (valueIsEmptyBoth(allTags, Tag.PatientSex)) {
            setSex("");
        }
        updateWithModuleTags(allTags);
    }

    @Override
    public void clear() {
        final BaseAttributes tags = getTags();
        if (!ModuleUtils.isEmpty(tags)) {
            // Removes only the nine Patient attributes, leaving the rest of the shared tag set in
            // place.
            tags.remove(Tag.PatientName);
            tags.remove(Tag.PatientID);
            tags.remove(Tag.PatientBirthDate);
            tags.remove(Tag.PatientSex);
            tags.remove(Tag.IssuerOfPatientID);
            tags.remove(Tag.OtherPatientIDsSequence);
            tags.remove(Tag.EthnicGroup);
            tags.remove(Tag.PatientComments);
            tags.remove(Tag.ReferencedPatientSequence);
        }
    }

    @Override
    public void clearEmptyTags(Attributes allTags) {
        // The optional issuer, ethnic group and comments are dropped when empty, in the module
        // tags and, when given, in allTags, where an empty Other Patient IDs Sequence is removed
        // too.
        ModuleUtils.clearEmptyTags(getTags(), Tag.IssuerOfPatientID, Tag.EthnicGroup, Tag.PatientComments);
        if (allTags != null) {
            ModuleUtils.clearEmptyTags(allTags, Tag.IssuerOfPatientID, Tag.EthnicGroup, Tag.PatientComments);
            BaseAttributes.removeEmptySequence(allTags, Tag.OtherPatientIDsSequence);
        }
        // The getter skips empty IDs, so a sequence whose items all lack an ID is removed as well.
        if (getOtherPatientIDsSequencePatientIDs().isEmpty()) {
            getTags().remove(Tag.OtherPatientIDsSequence);
        }
        // allTags is passed on unchanged, null included.
        getReferencedPatientSequence().clearEmptyTags(allTags);
    }


}
