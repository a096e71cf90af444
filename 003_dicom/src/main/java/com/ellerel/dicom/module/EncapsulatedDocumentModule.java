package com.ellerel.dicom.module;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.BasicCodeSQMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceSQMacro;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

// Encapsulated Document Module
public class EncapsulatedDocumentModule extends BaseModule {

	private static final String NAME = "Encapsulated Document";
	/**
	 * Matching is exact and case-sensitive, so "yes" is rejected.
	 */
	public static final List<String> burnedInAnnotationOptions = Collections
			.unmodifiableList(Arrays.asList("YES", "NO"));

	public EncapsulatedDocumentModule() {
		super(NAME);
	}

	public EncapsulatedDocumentModule(BaseAttributes tags) {
		super(NAME, tags);
	}

	/////////////////////////////
	// ... 00200013 Instance Number (1C) [SOP Instance Attributes Module]
	/**
	 * get Instance Number = vr=IS, unique, Type: conditionally required
	 */
	public String getInstanceNumber() {
		return getTags().getString(Tag.InstanceNumber, "");
	}

	/** set Instance Number = vr=IS, validation available */
	public void setInstanceNumber(String value) {
        if (ModuleUtils.isEmpty(value) || !VRs.validVrIS(value)) {
            throw new IODException("Bad Encapsulated Document Instance Number: vr=IS with value='" + value + "'");
        }
        setInstanceNumberTag(value);
	}

	/** set Instance Number = vr=IS, without validation */
	public void setInstanceNumberTag(String value) {
		getTags().setString(Tag.InstanceNumber, VR.IS, value);
	}

	/////////////////////////////
	// ... 00080023 Content Date (1C)
	/**
	 * get Content Date = vr=DA, default="", Type: conditionally required, empty, or no value
	 */
	public String getContentDate() {
		return getTags().getString(Tag.ContentDate, "");
	}

	/** set Content Date = vr=DA, validation available */
	public void setContentDate(String value) {
		// Unlike the series setters, an empty Content Date is written as an empty tag rather than
		// skipped.
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrDA(value)) {
			throw new IODException("Bad Encapsulated Document Content Date: vr=DA with value='" + value + "'");
		}
		setContentDateTag(value);
	}

	/** set Content Date = vr=DA, without validation */
	public void setContentDateTag(String value) {
		getTags().setString(Tag.ContentDate, VR.DA, value);
	}

	/** get Content Time = vr=TM, default="", Type: conditionally required, empty, or no value */
	public String getContentTime() {
		return getTags().getString(Tag.ContentTime, "");
	}

	/** set Content Time = vr=TM, validation available */
	public void setContentTime(String value) {
		// An empty Content Time is likewise written as an empty tag.
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrTM(value)) {
			throw new IODException("Bad Encapsulated Document Content Time: vr=TM with value='" + value + "'");
		}
		setContentTimeTag(value);
	}

	/** set Content Time = vr=TM, without validation */
	public void setContentTimeTag(String value) {
		getTags().setString(Tag.ContentTime, VR.TM, value);
	}

	/////////////////////////////
	// ... 0008002A Acquisition DateTime (3)
	/**
	 * get Acquisition DateTime = vr=DT, default="", Type: optional, no empty
	 */
	public String getAcquisitionDateTime() {
		return getTags().getString(Tag.AcquisitionDateTime, "");
	}

	/** set Acquisition DateTime = vr=DT, validation available */
	public void setAcquisitionDateTime(String value) {
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrDT(value)) {
			throw new IODException("Bad Encapsulated Document Acquisition Date Time: vr=DT with value='" + value + "'");
		}
		setAcquisitionDateTimeTag(value);
	}

	/** set Acquisition DateTime = vr=DT, without validation */
	public void setAcquisitionDateTimeTag(String value) {
		getTags().setString(Tag.AcquisitionDateTime, VR.DT, value);
	}

	/////////////////////////////
	// ... 00280301 Burned In Annotation (3)
	/**
	 * get Burned In Annotation = vr=CS, default="", Type: optional, no empty
	 */
	public String getBurnedInAnnotation() {
		return getTags().getString(Tag.BurnedInAnnotation, "");
	}

	/** set Burned In Annotation = vr=CS, validation available */
	public void setBurnedInAnnotation(String value) {
		// Type 3: an empty value passes unchecked, as for Acquisition DateTime.
		if (!ModuleUtils.isEmpty(value) && !burnedInAnnotationOptions.contains(value)) {
			throw new IODException("Bad Encapsulated Document Burned In Annotation: available options="
					+ burnedInAnnotationOptions + ", but value='" + value + "'");
		}
		setBurnedInAnnotationTag(value);
	}

	/** set Burned In Annotation = vr=CS, without validation */
	public void setBurnedInAnnotationTag(String value) {
		getTags().setString(Tag.BurnedInAnnotation, VR.CS, value);
	}

	/////////////////////////////
	// ... 0008114A Referenced Instance Sequence (1C)
	/**
	 * Referenced Instance Sequence, default=empty, Type: conditionally required
	 */
	public SOPInstanceReferenceSQMacro getReferencedInstanceSequence() {
		return new SOPInstanceReferenceSQMacro(getTags().getExistingOrNewSq(Tag.ReferencedInstanceSequence),
				Tag.ReferencedInstanceSequence, "Referenced Instance Sequence");
	}

	/**
	 * set Referenced Instance Sequence
	 * 
	 * @param referencedInstanceSequence - can be empty
	 */
	public void setReferencedInstanceSequence(List<SOPInstanceReferenceMacro> referencedInstanceSequence) {
		SOPInstanceReferenceSQMacro.validate(referencedInstanceSequence); // if empty - validate is true
		setReferencedInstanceSequenceTag(referencedInstanceSequence);
	}

	/** set value Referenced Instance Sequence, without validation */
	public void setReferencedInstanceSequenceTag(List<SOPInstanceReferenceMacro> referencedInstanceSequence) {
		// A null or empty list leaves any existing sequence as is.
		if (ModuleUtils.isEmpty(referencedInstanceSequence))
			return;
		getReferencedInstanceSequence().setSequenceTags(referencedInstanceSequence);
	}
	
	/////////////////////////////
	// ... 00420010 Document Title (1)
	/**
	 * get Document Title = vr=ST, default="", , Type: required, no empty
	 */
	public String getDocumentTitle() {
		return getTags().getString(Tag.DocumentTitle, "");
	}

	/** set Document Title = vr=ST, validation available */
	public void setDocumentTitle(String value) {
		// Document Title is required, so an empty or invalid value always throws.
		if (!ModuleUtils.isEmpty(value) && VRs.validVrST(value)) {
			setDocumentTitleTag(value);
		} else {
			throw new IODException("Bad Encapsulated Document Document Title: vr=ST with value='" + value + "'");
		}
	}

	/** set Document Title = vr=ST, without validation */
	public void setDocumentTitleTag(String value) {
		getTags().setString(Tag.DocumentTitle, VR.ST, value);
	}

	/////////////////////////////
	//... 00420011 Encapsulated Document (1)
	/**
	 * get Encapsulated Document = vr=OB, default=empty, Type: required, no empty
	 */
	public byte[] getEncapsulatedDocument() {
		try {
			return getTags().getBytes(Tag.EncapsulatedDocument);
		} catch (IOException e) {
			// A read failure yields an empty array, so callers cannot tell it apart from an empty
			// document.
			return new byte[0];
		}
	}

	/** set Encapsulated Document = vr=OB, validation available */
	public void setEncapsulatedDocument(File value) {
		// The file must pass fileExist before any read is attempted.
		if (!ModuleUtils.fileExist(value)) {
			throw new IODException("Bad Encapsulated Document data:" + value);
		}
		setEncapsulatedDocumentTag(value);
	}

	/** set Encapsulated Document = vr=OB, without validation */
	public void setEncapsulatedDocumentTag(File value) {
		try {
			// The whole file is read into memory at once.
			getTags().setBytes(Tag.EncapsulatedDocument, VR.OB, Files.readAllBytes(value.toPath()));
		} catch (Exception e) {
			// Any failure, including a null file, surfaces as IODException without the original
			// cause.
			throw new IODException("Fails add Encapsulated Document data:" + value); 
		}		
	}

	/////////////////////////////
	// ... 00420012 MIME Type of Encapsulated Document (1)
	/**
	 * get MIME Type of Encapsulated Document = vr=LO, default="", Type: required, no empty
	 */
	public String getMIMETypeOfEncapsulatedDocument() {
		return getTags().getString(Tag.MIMETypeOfEncapsulatedDocument, "");
	}

	/** set MIME Type of Encapsulated Document = vr=LO, validation available */
	public void setMIMETypeOfEncapsulatedDocument(String value) {
		// The MIME type is required, so an empty value always throws.
		if (!ModuleUtils.isEmpty(value) && VRs.validVrLO(value)) {
			setMIMETypeOfEncapsulatedDocumentTag(value);
		} else {
			throw new IODException("Bad Encapsulated Document MIME Type: vr=LO with value='" + value + "'");
		}
	}

	/** set MIME Type of Encapsulated Document = vr=LO, without validation */
	public void setMIMETypeOfEncapsulatedDocumentTag(String value) {
		getTags().setString(Tag.MIMETypeOfEncapsulatedDocument, VR.LO, value);
	}

	/////////////////////////////
	// ... 0040A043 Concept Name Code Sequence (3)
	/**
	 * get Concept Name Code Sequence, default=empty, Type: optional
	 */
	public BasicCodeSQMacro getConceptNameCodeSequence() {
		return new BasicCodeSQMacro(getTags().getExistingOrNewSq(Tag.ConceptNameCodeSequence),
				Tag.ConceptNameCodeSequence, "Concept Name Code Sequence");
	}
	
	/**
	 * set Concept Name Code Sequence
	 * 
	 * @param tagsInSequence - can be empty
	 */
	public void setConceptNameCodeSequence(List<BasicCodeMacro> tagsInSequence) {
		// Validation runs only for a non-empty list.
		if (!ModuleUtils.isEmpty(tagsInSequence)) {
			BasicCodeSQMacro.validate(tagsInSequence); // if empty - validate is true
			setConceptNameCodeSequenceTag(tagsInSequence);
		} else {
			getConceptNameCodeSequence(); //if not exist create empty sq
		}
	}
	
	/** set Concept Name Code Sequence, without validation */
	public void setConceptNameCodeSequenceTag(List<BasicCodeMacro> tagsInSequence) {
		getConceptNameCodeSequence().setSequenceTags(tagsInSequence);
	}

	////////////////////////////////
	@Override
	public void validate() {
		// Reruns the scalar values through their validating setters. The sequences and the
		// document bytes are not rechecked here.
		if (ModuleUtils.isEmpty(getTags()))
			return;

		//00200013 Instance Number (1)
		setInstanceNumber(getInstanceNumber());
		// ... 00080023 Content Date (1C)
		setContentDate(getContentDate());
		// ... 00080033 Content Time (1C)
		setContentTime(getContentTime());
		// ... 0008002A Acquisition DateTime (3)
		setAcquisitionDateTime(getAcquisitionDateTime());
		// ... 00280301 Burned In Annotation (3)
		setBurnedInAnnotation(getBurnedInAnnotation());
		// ... 0042 0010 Document Title (1)
		setDocumentTitle(getDocumentTitle());
		// ... 00420012 MIME Type of Encapsulated Document (1)
		setMIMETypeOfEncapsulatedDocument(getMIMETypeOfEncapsulatedDocument());		
	}

	/** Validate tags in module from all dicom tags source */
	@Override
	public void validate(BaseAttributes tags) {
		// Each missing attribute is passed as an empty value to its validating setter, so the
		// setter's own check reports it.
		if (valueIsEmptyBoth(tags, Tag.InstanceNumber)) {
			setInstanceNumber("");
		}
		// tagExist tests presence only, so a present but empty title passes this step.
		if (!tagExist(tags, Tag.DocumentTitle)) {
			setDocumentTitle("");
		}
		if (!tagExist(tags, Tag.BurnedInAnnotation)) {
			setBurnedInAnnotation("");
		}
		if (!tagExist(tags, Tag.AcquisitionDateTime)) {
			setAcquisitionDateTime("");
		}
		BasicCodeSQMacro sqConceptNameCodeSequence = getConceptNameCodeSequence();
		// Items are validated only when the sequence has any.
		if (!sqConceptNameCodeSequence.getSequenceTags().isEmpty()) {
			sqConceptNameCodeSequence.validate();
		}		
		if (!tagExist(tags, Tag.EncapsulatedDocument)) {
			setEncapsulatedDocument(null);
		}
		if (valueIsEmptyBoth(tags, Tag.MIMETypeOfEncapsulatedDocument)) {
			setMIMETypeOfEncapsulatedDocument("");
		}

		// Runs only if no check above threw, so a failing module adds nothing to the caller's set.
		updateWithModuleTags(tags);
	}

	@Override
	public void clear() {
		BaseAttributes tags = getTags();
		if (ModuleUtils.isEmpty(tags))
			return;

		tags.remove(Tag.InstanceNumber);
		tags.remove(Tag.ContentDate);
		tags.remove(Tag.ContentTime);
		tags.remove(Tag.AcquisitionDateTime);
		tags.remove(Tag.BurnedInAnnotation);
		tags.remove(Tag.ReferencedInstanceSequence);
		tags.remove(Tag.DocumentTitle);
		tags.remove(Tag.ConceptNameCodeSequence);
		tags.remove(Tag.MIMETypeOfEncapsulatedDocument);
		tags.remove(Tag.EncapsulatedDocument);
	}

	@Override
	public void clearEmptyTags(Attributes tags) {
		// Empty items are pruned first. The sequence itself is then kept, even with no items, in
		// the module and in the given set.
		getConceptNameCodeSequence().clearEmptyTags(tags);
		getConceptNameCodeSequence(); //if not exist create empty sq
		if (tags != null && !tags.contains(Tag.ConceptNameCodeSequence)) {
			// Creates a zero-item sequence in the given set when it has none, so both sets carry
			// the attribute.
			tags.newSequence(Tag.ConceptNameCodeSequence, 0);
		}
		// Receives the given set even when it is null.
		getReferencedInstanceSequence().clearEmptyTags(tags);
	}
}
