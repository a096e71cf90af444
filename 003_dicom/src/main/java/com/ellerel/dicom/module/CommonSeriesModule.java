package com.ellerel.dicom.module;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.RequestAttributesMacro;
import com.ellerel.dicom.macro.RequestAttributesSQMacro;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Series-level attributes in the module's tag set. Each setX validates and throws IODException,
 * while setXTag writes without checks.
 */
public class CommonSeriesModule extends BaseModule {

	public CommonSeriesModule(String name) {
		super(name);
	}

	public CommonSeriesModule(String name, BaseAttributes tags) {
		super(name, tags);
	}

	/////////////////////////////
	// ... 00080060 Modality (1)
	/** get value Modality = vr=CS, required, default="" */
	public String getModality() {
		return getTags().getString(Tag.Modality, "");
	}
	/** set Modality = vr=CS, required, validation available */
	public void setModality(String modality) {
		// Modality is required, so an empty or invalid CS value always throws and is never stored
		// through this setter.
		if (!ModuleUtils.isEmpty(modality) && VRs.validVrCS(modality))
			setModalityTag(modality);
		else
			throw new IODException("Bad Series Modality: vr=CS with value='"+modality+"'");
	}
	/** set Modality = vr=CS, without validation */
	public void setModalityTag(String modality) {
		getTags().setString(Tag.Modality, VR.CS, modality);
	}

	/////////////////////////////
	// ... 0020000E Series Instance UID (1)
	/** get value Series Instance UID = vr=UI, required, unique, default="" */
	public String getUID() {
		return getTags().getString(Tag.SeriesInstanceUID, "");
	}

	/** set Series Instance UID = vr=UI, required, validation available */
	public void setUID(String value) {
		// Any value failing validVrUIDStudy throws and nothing is written.
		if (VRs.validVrUIDStudy(value))
			setUIDTag(value);
		else
			throw new IODException("Bad Series UID: vr=UI with value='"+value+"'");
	}
	/** set Series Instance UID = vr=UI, without validation */
	public void setUIDTag(String value) {
		getTags().setString(Tag.SeriesInstanceUID, VR.UI, value);
	}

	/////////////////////////////
	// ... 00200011 Series Number (2)
	/** get value Series Number = vr=IS, default="" */
	public String getNumber() {
		return getTags().getString(Tag.SeriesNumber, "");
	}
	
	/** set Series Number = vr=IS, required, validation available */
	public void setNumber(String value) {
		// An empty Series Number skips all checks and is still written, so the type 2 tag stays
		// present with no value.
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrIS(value)) {
				throw new IODException("Bad Series Number: vr=IS with value='" + value + "'");
			}
			// The trimmed text is both checked and stored, e.g. " 12 " is written as "12".
			value = ModuleUtils.getString(value).trim();
			if (!VRs.validInteger(value)) {
				throw new IODException("Bad Series Number: integer with value='" + value + "'");
			}
		}
		setNumberTag(value);
	}
	/** set Series Number = vr=IS, without validation */
	public void setNumberTag(String value) {
		getTags().setString(Tag.SeriesNumber, VR.IS, value);
	}
	
	/////////////////////////////
	// ... 00080021 Series Date (3)
	/** get value Series Date = vr=DA, default="" */
	public String getDate() {
		return getTags().getString(Tag.SeriesDate, "");
	}
	/** set Series Date = vr=DA, validation available */
	public void setDate(String value) {
		// An empty date is ignored and leaves any stored date unchanged; the same holds for the
		// other type 3 setters below.
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrDA(value)) {
				throw new IODException("Bad Series Date: vr=DA with value='"+value+"'");
			}
			setDateTag(value);
		}
	}
	/** set Series Date = vr=DA, without validation */
	public void setDateTag(String value) {
		getTags().setString(Tag.SeriesDate, VR.DA, value);
	}

	/////////////////////////////
	// ... 00080031 Series Time (3)
	/** get value Series Time = vr=TM, default="" */
	public String getTime() {
		return getTags().getString(Tag.SeriesTime, "");
	}
	
	/** set Series Time = vr=TM, validation available */
	public void setTime(String value) {
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrTM(value)) {
				throw new IODException("Bad Series Trime: vr=TM with value='" + value + "'");
			}
			setTimeTag(value);
		}
	}
	/** set Series Time = vr=TM, without validation */
	public void setTimeTag(String value) {
		getTags().setString(Tag.SeriesTime, VR.TM, value);
	}
	
	/////////////////////////////
	// ... 0008103E Series Description (3)
	/** get value Series Description = vr=LO, default="" */
	public String getDescription() {
		return getTags().getString(Tag.SeriesDescription, "");
	}
	
	/** set Series Description = vr=LO, validation available */
	public void setDescription(String value) {
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrLO(value)) {
				throw new IODException("Bad Series Description: vr=LO with value='" + value + "'");
			}
			setDescriptionTag(value);
		}
	}
	/** set Series Description = vr=LO, without validation */
	public void setDescriptionTag(String value) {
		getTags().setString(Tag.SeriesDescription, VR.LO, value);
	}

	/////////////////////////////
	// ... 00400275 RequestAttributesSequence (3)
	/** get value RequestAttributesSequence, default=empty */
	public RequestAttributesSQMacro getRequestAttributesSequence() {
		// Builds a new wrapper on each call over the sequence from getExistingOrNewSq.
		return new RequestAttributesSQMacro(getTags().getExistingOrNewSq(Tag.RequestAttributesSequence), Tag.RequestAttributesSequence, "Request Attributes Sequence");
	}
	
	/** set value RequestAttributesSequence */
	public void setRequestAttributesSequence(List<RequestAttributesMacro> tagsInSequence) {
		RequestAttributesSQMacro.validate(tagsInSequence);
		setRequestAttributesSequenceTag(tagsInSequence);
	}
	/** set value RequestAttributesSequence, without validation */
	public void setRequestAttributesSequenceTag(List<RequestAttributesMacro> tagsInSequence) {
		// A null or empty list leaves any existing sequence untouched rather than clearing it.
		if (ModuleUtils.isEmpty(tagsInSequence))
			return;
		RequestAttributesSQMacro requestAttributesSequence = new RequestAttributesSQMacro(getTags().getExistingOrNewSq(Tag.RequestAttributesSequence), Tag.RequestAttributesSequence, "Request Attributes Sequence");
		requestAttributesSequence.setSequenceTags(tagsInSequence);
	}

	/////////////////////////////
	// ... 00181030 Protocol Name (3)
	/** get value Protocol Name = vr=LO, default="" */
	public String getProtocolName() {
		return getTags().getString(Tag.ProtocolName, "");
	}
	
	/** set Protocol Name = vr=LO, validation available */
	public void setProtocolName(String seriesProtocolName) {
		if (!ModuleUtils.isEmpty(seriesProtocolName)) {
			if (!VRs.validVrLO(seriesProtocolName)) {
				throw new IODException("Bad Series Protocol Name: vr=LO with value='" + seriesProtocolName + "'");
			}
			setProtocolNameTag(seriesProtocolName);
		}
	}
	/** set Protocol Name = vr=LO, without validation */
	public void setProtocolNameTag(String seriesProtocolName) {
		getTags().setString(Tag.ProtocolName, VR.LO, seriesProtocolName);
	}

	////////////////////////////////
	@Override
	public void validate() {
		// Writes each stored value back through its validating setter, so the first bad value
		// throws. Valid values are rewritten, with Series Number trimmed.
		if (ModuleUtils.isEmpty(getTags()))
			return;

		//... 00080060 Modality (1)
		setModality(getModality());
        
        //... 0020000E Series Instance UID (1)
        setUID(getUID());
		
		//... 00200011 Series Number (2)
		setNumber(getNumber());

		//... 00080021 Series Date (3)
		setDate(getDate());
		
		//... 00080031 Series Time (3)
		setTime(getTime());
		
		//... 0008103E Series Description (3)
		setDescription(getDescription());
		
		//... 00400275 RequestAttributesSequence (3)
		getRequestAttributesSequence().validate();

		//... 00181030 Protocol Name (3)
		setProtocolName(getProtocolName());
	}

	/** Validate tags in module from all dicom tags source  */
	@Override
	public void validate(BaseAttributes tags) {
		//... 0020000E Series Instance UID (1)
		if (valueIsEmptyBoth(tags, Tag.SeriesInstanceUID)) {
			// Reached only when the value is blank in both sets. The validating setter's check
			// then decides whether to throw.
			setUID("");
		}
		//... 00080060 Modality (1)
		if (valueIsEmptyBoth(tags, Tag.Modality)) {
			setModality("");
		}
		//... 00200011 SeriesNumber (2)
		if (valueIsEmptyBoth(tags, Tag.SeriesNumber)) {
			// An empty Series Number passes setNumber, so this writes an empty type 2 tag instead
			// of throwing.
			setNumber("");
		}
	}

	@Override
	public void clear() {
		// Removes only this module's attributes, so other attributes sharing the set are kept.
		BaseAttributes tags = getTags();
		if (ModuleUtils.isEmpty(tags))
			return;
		
		tags.remove(Tag.Modality);
		tags.remove(Tag.SeriesInstanceUID);
		tags.remove(Tag.SeriesNumber);
		tags.remove(Tag.SeriesDate);
		tags.remove(Tag.SeriesTime);
		tags.remove(Tag.SeriesDescription);
		tags.remove(Tag.RequestAttributesSequence);
		tags.remove(Tag.ProtocolName);
	}

	@Override
	public void clearEmptyTags(Attributes tags) {
		// Only the type 3 attributes are pruned when empty. Modality, UID and Series Number stay
		// even if blank.
		ModuleUtils.clearEmptyTags(getTags(), 
				Tag.SeriesDate, Tag.SeriesTime, Tag.SeriesDescription,
				Tag.ProtocolName);
		
		// The same pruning is applied to the whole-object set when one is given.
		if (tags != null)
			ModuleUtils.clearEmptyTags(tags, 
				Tag.SeriesDate, Tag.SeriesTime, Tag.SeriesDescription,
				Tag.ProtocolName);
		// Receives the given set even when it is null.
		getRequestAttributesSequence().clearEmptyTags(tags);
	}
}
