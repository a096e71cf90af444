package com.ellerel.dicom.module;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class GeneralSeriesModule extends CommonSeriesModule {
	
	// Type 2C
	public final static List<String> lateralityOptions = Collections.unmodifiableList(Arrays.asList("", "R", "L"));
	
	// Type 2C
	public final static List<String> patientPositionOptions = Collections.unmodifiableList(Arrays.asList("HFP", "HFS", "HFDR", "HFDL", "FFDR", "FFDL", "FFP", "LFS", "RFP", "AFDR", "AFDL", "PFDR", "PFDL"));
	
	/**
	 * Set by setLaterality and read by validateLaterality.
	 */
	private boolean pairedBodyLaterality;
	
	private static final String NAME = "General Series";
	
	/**
	 * Create General Series Module and initialize empty tags
	 */
	public GeneralSeriesModule() {
		super(NAME);
	}

	/**
	 * Create General Series Module from base tags
	 * 
	 * @param tags the base tags
	 */
	public GeneralSeriesModule(BaseAttributes tags) {
		super(NAME, tags);
	}

	/**
	 * (0020,0060) Type 2C<br/>
	 * Laterality<br/>
	 * Laterality (lado) of (paired) body part examined
	 * 
	 * @return Laterality
	 */
	public String getLaterality() {
		return getTags().getString(Tag.Laterality, "");
	}
		
	/**
	 * (0020,0060) VR=CS, VM=1, Type 2C<br/>
	 * Laterality<br/>
	 * Laterality (lado) of (paired) body part examined Enumerated Values:
	 *  "R" = right
	 *  "L" = left
	 * @param value Laterality. Not required <code>null</code> or empty string
	 */
	public void setLaterality(String value) {
		setLaterality(value, false);
	}
	
	/**
	 * (0020,0060) VR=CS, VM=1, Type 2C<br/>
	 * Laterality<br/>
	 * Laterality (lado) of (paired) body part examined Enumerated Values:
	 *  "R" = right
	 *  "L" = left
	 * @param seriesLaterality Laterality. Not required <code>null</code> or empty string
	 * @param pairedBody Indication if the image series consists of images of paired body parts (such as lungs, ears, eyes, arms, etc.) If this Series Laterality (0020,0060) value an empty string, it is VNAP
	 */
	public void setLaterality(String seriesLaterality, Boolean pairedBody) {
		// The flag is stored before the value is checked, so it sticks even if the value is
		// rejected. A null Boolean throws NullPointerException on unboxing.
		this.pairedBodyLaterality = pairedBody;
		if (!ModuleUtils.isEmpty(seriesLaterality) && !lateralityOptions.contains(seriesLaterality)) {
			throw new IODException("Bad Series Laterality: available options="+ lateralityOptions + ", but value='" + seriesLaterality + "'");
		}
		
		// Empty or null is not rejected and is written, so the Type 2C tag can be present without
		// a value.
		setLateralityTag(seriesLaterality);
	}
	
	/**
	 * Set laterality value
	 * @param value Laterality
	 */
	public void setLateralityTag(String value) {
		getTags().setString(Tag.Laterality, VR.CS, value);
	}

	/**
	 * (0018,0015) Type 2C<br/>
	 * Body Part Examined Anatomic structure examined.
	 * 
	 * @return Body Part Examined
	 */
	public String getBodyPartExamined() {
		return getTags().getString(Tag.BodyPartExamined, "");
	}
	
	/**
	 * (0018,0015) VR=CS, VM=1, Type 2C<br/>
	 * Body Part Examined Anatomic structure examined.
	 * 
	 * @param value Body Part Examined. Not required <code>null</code> or empty string
	 */
	public void setBodyPartExamined(String value) {
	    // An empty value writes nothing, unlike Laterality and Patient Position.
	    if (!ModuleUtils.isEmpty(value)) {
	        if (!VRs.validVrCS(value)) {
		        throw new IODException("Bad Series Body Part Examined: vr=CS with value='" + value + "'");
	        }
	        setBodyPartExaminedTag(value);
	    }
	}
	
	/**
	 * Set Body Part Examined value
	 * @param value Body Part Examined
	 */
	public void setBodyPartExaminedTag(String value) {
		getTags().setString(Tag.BodyPartExamined, VR.CS, value);
	}
	
	/**
	 * (0018,5100) Type 2C<br/>
	 * Patient Position<br/>
	 * Patient position descriptor relative to the equipment
	 * 
	 * @return Patient Position
	 */
	public String getPatientPosition() {
		return getTags().getString(Tag.PatientPosition, "");
	}
	
	/**
	 * (0018,5100) VR=CS, VM=1, Type 2C<br/>
	 * Patient Position<br/>
	 * Patient position descriptor relative to the equipment
	 * 
	 * @param value Patient Position. Not required <code>null</code> or empty string
	 */
	public void setPatientPosition(String value) {
	    if (!ModuleUtils.isEmpty(value) && !patientPositionOptions.contains(value)) {
	        throw new IODException("Bad Series Patient Position: available options=" + patientPositionOptions + ", but value='" + value + "'");
	    }
	    setPatientPositionTag(value);
	}

	/**
	 * Set Patient Position value
	 * @param value Patient Position
	 */
	public void setPatientPositionTag(String value) {
		getTags().setString(Tag.PatientPosition, VR.CS, value);
	}
	
	@Override
	public void validate() {
		BaseAttributes tags = getTags();
		if (ModuleUtils.isEmpty(tags)) {
			return;
		}
		
		// Common series checks run first. An exception there stops the checks below.
		super.validate();
		
		// The paired-body flag is passed on, so a later validate(allTags) keeps the paired branch.
		setLaterality(getLaterality(), pairedBodyLaterality);
		setBodyPartExamined(getBodyPartExamined());
		setPatientPosition(getPatientPosition());
	}
	
	@Override
	public void validate(BaseAttributes allTags) {
		super.validate(allTags);
		
		validateLaterality(allTags);
		validatePatientPosition(allTags);
		updateWithModuleTags(allTags);
	}
	
	private void validateLaterality(BaseAttributes allTags) {
		if(valueIsEmptyBoth(allTags, Tag.Laterality)) {
			if (pairedBodyLaterality) {
				// A paired body with no series Laterality throws unless Frame Laterality or
				// Measurement Laterality carries a value. Both being empty is needed to throw.
				if(valueIsEmpty(allTags, Tag.FrameLaterality) && valueIsEmpty(allTags, Tag.MeasurementLaterality)) {
					throw new IODException("Missing one of the tags: Series level Laterality or Frame Laterality or Measurement Laterality");
				}
			} else {
				// Non-paired: an empty Laterality is written so the Type 2C tag is present.
				setLaterality("");
			}
		}
	}
	
	private void validatePatientPosition(BaseAttributes allTags) {
		if(!ModuleUtils.isEmpty(allTags) && valueIsEmptyBoth(allTags, Tag.PatientPosition)) {
			String sopClassUID = allTags.getString(Tag.SOPClassUID, "");
			if(sopClassUID != null) {
				String[] patientPositionRequiredSopClass = new String[]{"1.2.840.10008.5.1.4.1.1.2", "1.2.840.10008.5.1.4.1.1.4",
						"1.2.840.10008.5.1.4.1.1.2.1", "1.2.840.10008.5.1.4.1.1.4.1", "1.2.840.10008.5.1.4.1.1.4.3", "1.2.840.10008.5.1.4.1.1.4.2",};
				// Throws only when the SOP Class UID is one of those listed and neither the module
				// nor allTags has a Patient Orientation Code Sequence.
				if (!allTags.contains(Tag.PatientOrientationCodeSequence) && !getTags().contains(Tag.PatientOrientationCodeSequence)
						&& Arrays.asList(patientPositionRequiredSopClass).contains(sopClassUID)) {
					throw new IODException("Missing Series level Patient Position or Patient Orientation Code Sequence");
				}
			}

		}
	}

	@Override
	public void clear() {
		// Parent tags are removed first, then this module's three.
		super.clear();
		BaseAttributes tags = getTags();
		if (!ModuleUtils.isEmpty(tags)) {
			tags.remove(Tag.Laterality);
			tags.remove(Tag.BodyPartExamined);
			tags.remove(Tag.PatientPosition);
		}
	}
	
	/**
	 * Only Body Part Examined is pruned here. Laterality and Patient Position stay even when
	 * empty.
	 */
	@Override
	public void clearEmptyTags(Attributes allTags) {
		super.clearEmptyTags(allTags);
		ModuleUtils.clearEmptyTags(getTags(), Tag.BodyPartExamined);
		if (allTags != null) {
			ModuleUtils.clearEmptyTags(allTags, Tag.BodyPartExamined);
		}
	}
}
