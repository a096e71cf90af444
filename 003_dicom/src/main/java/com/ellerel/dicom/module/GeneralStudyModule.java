package com.ellerel.dicom.module;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.factory.PersonName;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.BasicCodeSQMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceSQMacro;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Holds the General Study module tags. setX validates and setXTag writes as given. validate()
 * rechecks stored values, and validate(allTags) fills required fields that are empty.
 */
public class GeneralStudyModule extends BaseModule {
	
	private static final String NAME = "General Study";
	
	private static final String REFERRING_PHYSICIAN_NAME = "Referring Physician Name";

	/**
	 * Create General Study Module and initialize empty tags
	 */
	public GeneralStudyModule() {
		super(NAME);
	}

	/**
	 * Create General Study Module from base tags
	 * 
	 * @param tags the base tags
	 */
	public GeneralStudyModule(BaseAttributes tags) {
		super(NAME, tags);
	}

	/**
	 * (0020,000D) Type 1<br/>
	 * Study Instance UID
	 * 
	 * @return Study Instance UID
	 */
	public String getUID() {
		return getTags().getString(Tag.StudyInstanceUID, "");
	}
	
	/**
	 * (0020,000D) VR=UI, VM=1, Type 1<br/>
	 * Study Instance UID in format "aaaa.bbbb.cccc.dddd" where "." is a separator
	 * 
	 * @param value Study Instance UID. Value can have are up to 64max characters, which can be numbers from 0 to 9 and the "." is a separator
	 */
	public void setUID(String value) {
		// Type 1: unlike the Type 2 setters, empty input gets no exemption. validVrUIDMin alone
		// decides, including for the "" passed in by validate(allTags).
		if (!VRs.validVrUIDMin(value)) {
			throw new IODException("Bad Study UID: vr=UI with value='" + value + "'");
		}
		setUIDTag(value);
	}
	
	/**
	 * (0020,000D) VR=UI, VM=1, Type 1<br/>
	 * Study Instance UID in format "aaaa.bbbb.cccc.dddd" where "." is a separator
	 * 
	 * @param value Study Instance UID. in format "aaaa.bbbb.cccc.dddd" where "." is a separator.<br/>Strict validation
	 */
	public void setUIDStrict(String value) {
		// Stricter check via validVrUIDStudy. validate() uses the lenient setUID, so a stored UID
		// only has to pass validVrUIDMin there.
		if (!VRs.validVrUIDStudy(value)) {
			throw new IODException("Bad Study UID: vr=UI with value='" + value + "'");
		}
		setUIDTag(value);
	}

	/**
	 * Set Study Instance UID value
	 * @param value Study Instance UID
	 */
	public void setUIDTag(String value) {
		getTags().setString(Tag.StudyInstanceUID, VR.UI, value);
	}

	/**
	 * (0008,0020) Type 2<br/>
	 * Study Date
	 * 
	 * @return Study Date in format YYYYMMDD
	 */
	public String getDate() {
		return getTags().getString(Tag.StudyDate, "");
	}
	
	/**
	 * (0008,0020) VR=DA, VM=1, Type 2<br/>
	 * Study Date in format YYYYMMDD
	 * 
	 * @param value Study Date in format YYYYMMDD. Not required <code>null</code> or empty string
	 */
	public void setDate(String value) {
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrDA(value)) {
			throw new IODException("Bad Study Date: vr=DA with value='" + value + "'");
		}
		setDateTag(value);
	}
	
	/**
	 * Set Study Date value
	 * @param value Study Date
	 */
	public void setDateTag(String value) {
		getTags().setString(Tag.StudyDate, VR.DA, value);
	}

	/**
	 * (0008,0030) Type 2<br/>
	 * Study Time
	 * 
	 * @return Study Time in format HHMMSS
	 */
	public String getTime() {
		return getTags().getString(Tag.StudyTime, "");
	}
	
	/**
	 * (0008,0030) VR=TM, VM=1, Type 2<br/>
	 * Study Time
	 * 
	 * @param value Study Time in format HHMMSS. Not required <code>null</code> or empty string
	 */
	public void setTime(String value) {
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrTM(value)) {
			throw new IODException("Bad Study Time: vr=TM with value='" + value + "'");
		}
		setTimeTag(value);
	}
	
	/**
	 * Set Study Time value
	 * @param value Study Time
	 */
	public void setTimeTag(String value) {
		getTags().setString(Tag.StudyTime, VR.TM, value);
	}

	/**
	 * (0020,0010) Type 2<br/>
	 * Study ID
	 * 
	 * @return Study ID
	 */
	public String getStudyID() {
		return getTags().getString(Tag.StudyID, "");
	}
	
	/**
	 * (0020,0010) VR=SH, VM=1, Type 2<br/>
	 * Study ID
	 * 
	 * @param value Study ID. Not required <code>null</code> or empty string
	 */
	public void setStudyID(String value) {
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrSH(value)) {
			throw new IODException("Bad Study ID: vr=SH with value='" + value + "'");
		}
		setStudyIDTag(value);
	}
	
	/**
	 * Set Study ID value
	 * @param value Study ID
	 */
	public void setStudyIDTag(String value) {
		getTags().setString(Tag.StudyID, VR.SH, value);
	}

	/**
	 * (0008,0050) Type 2<br/>
	 * Accession Number
	 * 
	 * @return Accession Number
	 */
	public String getAccessionNumber() {
		return getTags().getString(Tag.AccessionNumber, "");
	}

	/**
	 * (0008,0050) VR=SH, VM=1, Type 2<br/>
	 * Accession Number
	 * 
	 * @param value Accession Number for Order filler, can be up to max length: 16. Not required <code>null</code> or empty string
	 */
	public void setAccessionNumber(String value) {
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrSH(value)) {
			throw new IODException("Bad Accession Number: vr=SH with value='" + value + "'");
		}
		setAccessionNumberTag(value);
	}

	/**
	 * Set Accession Number value
	 * @param value Accession Number
	 */
	public void setAccessionNumberTag(String value) {
		getTags().setString(Tag.AccessionNumber, VR.SH, value);
	}

	/**
	 * (0008,1030) Type 3<br/>
	 * Study Description
	 * 
	 * @return Study Description
	 */
	public String getDescription() {
		return getTags().getString(Tag.StudyDescription, "");
	}
	
	/**
	 * (0008,1030) VR=LO, VM=1, Type 3<br/>
	 * Study Description
	 * 
	 * @param value Study Description. Not required <code>null</code> or empty string
	 */
	public void setDescription(String value) {
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrLO(value)) {
				throw new IODException("Bad Study Description: vr=LO with value='" + value + "'");
			}
			setDescriptionTag(value);
		}
	}
	
	/**
	 * Set Study Description value
	 * @param value Study Description
	 */
	public void setDescriptionTag(String value) {
		getTags().setString(Tag.StudyDescription, VR.LO, value);
	}

	/**
	 * (0008,1032) Type 3<br/>
	 * Procedure Code Sequence<br/>
	 * Codified description of Procedure(s) performed for this Study.<br/>
	 * Sequence that conveys the duration for each procedure in the item.
	 * 
	 * @return Procedure Code Sequence
	 */
	public BasicCodeSQMacro getProcedureCodeSequence() {
		// Each call builds a new macro over the sequence that getExistingOrNewSq returns.
		return new BasicCodeSQMacro(getTags().getExistingOrNewSq(Tag.ProcedureCodeSequence), Tag.ProcedureCodeSequence, "Procedure Code Sequence");
	}
	
	/**
	 * (0008,1032) Type 3<br/>
	 * Procedure Code Sequence<br/>
	 * Codified description of Procedure(s) performed for this Study.<br/>
	 * Sequence that conveys the duration for each procedure in the item.
	 * 
	 * @param procedureCodes Sequence of Procedure. Not required <code>null</code> or empty structure
	 */
	public void setProcedureCodeSequence(List<BasicCodeMacro> procedureCodes) {
		// Validation runs first, so a rejected list writes nothing.
		BasicCodeSQMacro.validate(procedureCodes);
		setProcedureCodeSequenceTag(procedureCodes);
	}
		
	public void setProcedureCodeSequenceTag(List<BasicCodeMacro> procedureCodes) {
		// An empty list returns before touching the sequence, so existing items are neither
		// cleared nor replaced.
		if (ModuleUtils.isEmpty(procedureCodes)) {
			return;
		}
		getProcedureCodeSequence().setSequenceTags(procedureCodes);
	}
	
	/**
	 * (0008,1110) Type 3<br/>
	 * Referenced Study Sequence<br/>
	 * A sequence of references to the media storage SOP Instance UID and SOP Class UID of the Previous Studies
	 * 
	 * @return Referenced Study Sequence
	 */
	public SOPInstanceReferenceSQMacro getReferencedStudySequence() {
		return new SOPInstanceReferenceSQMacro(getTags().getExistingOrNewSq(Tag.ReferencedStudySequence), Tag.ReferencedStudySequence, "Referenced Study Sequence");
	}
	
	/**
	 * (0008,1110) Type 3<br/>
	 * Referenced Study Sequence<br/>
	 * A sequence of references to the media storage SOP Instance UID and SOP Class UID of the Previous Studies
	 * 
	 * @param value Referenced Study Sequence. Not required <code>null</code> or empty structure
	 */
	public void setReferencedStudySequence(List<SOPInstanceReferenceMacro> value) {
		// Same order as the procedure codes: validate first, then write only a non-empty list.
		SOPInstanceReferenceSQMacro.validate(value);
		setReferencedStudySequenceTag(value);
	}
	
	public void setReferencedStudySequenceTag(List<SOPInstanceReferenceMacro> value) {
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		getReferencedStudySequence().setSequenceTags(value);
	}
	
	/**
	 * (0008,0090) Type 2<br/>
	 * Referring Physician's Name
	 * 
	 * @return Referring Physician's Name 
	 */
	public PersonName getReferringPhysicianName() {
		return new PersonName(getTags(), Tag.ReferringPhysicianName, REFERRING_PHYSICIAN_NAME, true);
	}
	
	/**
	 * (0008,0090) VR=PN, VM=1, Type 2<br/>
	 * Referring Physician's Name
	 * 
	 * @param value Referring Physician's Name. Not required <code>null</code> or empty string
	 */
	public void setReferringPhysicianName(PersonData value) {
		new PersonName(getTags(), Tag.ReferringPhysicianName, REFERRING_PHYSICIAN_NAME, true).setName(value);
	}

	/**
	 * (0008,0090)
	 * @param value value of tag attribute
	 */
	public void setReferringPhysicianNameTag(PersonData value) {
		new PersonName(getTags(), Tag.ReferringPhysicianName, REFERRING_PHYSICIAN_NAME, true).setNameTag(value);
	}
	
	/**
	 * (0008,0090)
	 * @param value value of tag attribute
	 */
	public void setReferringPhysicianName(String value) {
		new PersonName(getTags(), Tag.ReferringPhysicianName, REFERRING_PHYSICIAN_NAME, true).setName(value);
	}
	
	/**
	 * (0008,0090)
	 * @param value value of tag attribute
	 */
	public void setReferringPhysicianNameTag(String value) {
		new PersonName(getTags(), Tag.ReferringPhysicianName, REFERRING_PHYSICIAN_NAME, true).setNameTag(value);
	}

	/**
	 * Re-runs the setters on stored values. Type 2 getters default to "", so absent Date, Time,
	 * Study ID and Accession Number come back written as empty. Study Description is Type 3 and
	 * stays absent. Sequence items are then checked by their own macros.
	 */
	@Override
	public void validate() {
		BaseAttributes tags = getTags();
		if (ModuleUtils.isEmpty(tags)) {
			return;
		}	
		
		// Read without a default, then passed to the String setter, which writes through the
		// PersonName helper.
		setReferringPhysicianName(tags.getString(Tag.ReferringPhysicianName));
		setUID(getUID());
		setDate(getDate());
		setTime(getTime());
		setDescription(getDescription());
		setStudyID(getStudyID());
		setAccessionNumber(getAccessionNumber());

		getProcedureCodeSequence().validate();

		getReferencedStudySequence().validate();
	}
	
	/**
	 * Writes "" into each Type 2 field that is empty in both sets, so it ends up present but
	 * empty. The UID gets the same "" call, which throws unless validVrUIDMin accepts an empty
	 * value. These checks come before updateWithModuleTags, so a throw stops the merge.
	 */
	@Override
	public void validate(BaseAttributes allTags) {
		if (valueIsEmptyBoth(allTags, Tag.StudyInstanceUID)){
			setUID("");
		}
		if (valueIsEmptyBoth(allTags, Tag.StudyDate)){
			setDate("");
		}
		if (valueIsEmptyBoth(allTags, Tag.StudyTime)){
			setTime("");
		}
		if (valueIsEmptyBoth(allTags, Tag.StudyID)){
			setStudyID("");
		}
		if (valueIsEmptyBoth(allTags, Tag.AccessionNumber)){
			setAccessionNumber("");
		}
		if (valueIsEmptyBoth(allTags, Tag.ReferringPhysicianName)){
			setReferringPhysicianName("");
		}
		updateWithModuleTags(allTags);
	}
		
	/**
	 * Removes this module's nine tags, including both sequences and the referring physician name.
	 */
	@Override
	public void clear() {
		BaseAttributes tags = getTags();
		if (!ModuleUtils.isEmpty(tags)) {
			tags.remove(Tag.StudyInstanceUID);
			tags.remove(Tag.StudyDate);
			tags.remove(Tag.StudyTime);
			tags.remove(Tag.StudyID);
			tags.remove(Tag.AccessionNumber);
			tags.remove(Tag.StudyDescription);
			tags.remove(Tag.ProcedureCodeSequence);
			tags.remove(Tag.ReferencedStudySequence);
			tags.remove(Tag.ReferringPhysicianName);
		}
	}
	
	/**
	 * Only Study Description is pruned from the flat tags. The two sequences prune their own
	 * contents and receive allTags even when it is null.
	 */
	@Override
	public void clearEmptyTags(Attributes allTags) {
		ModuleUtils.clearEmptyTags(getTags(), Tag.StudyDescription);

		if (allTags != null) {
			ModuleUtils.clearEmptyTags(allTags, Tag.StudyDescription);
		}

		getProcedureCodeSequence().clearEmptyTags(allTags);
		getReferencedStudySequence().clearEmptyTags(allTags);
	}
}
