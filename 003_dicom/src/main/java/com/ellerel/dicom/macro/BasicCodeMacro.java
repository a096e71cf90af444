package com.ellerel.dicom.macro;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * DICOM Code macro representation.
 */
public class BasicCodeMacro extends BaseMacro {
	/**
	 * Constructor.
	 *
	 * @param tagSQName
	 *            tag sequence name used in DICOM IOD validation.
	 */
	public BasicCodeMacro(String tagSQName) {
		super(tagSQName);
	}

	/**
	 * Constructor.
	 *
	 * @param tags
	 *            DICOM attributes.
	 * 
	 * @param tagSQName
	 *            tag sequence name used in DICOM IOD validation.
	 */
	public BasicCodeMacro(BaseAttributes tags, String tagSQName) {
		super(tags, tagSQName);
	}

	/**
	 * Returns Code Value.
	 *
	 * @return the Code Value.
	 */
	public String getCodeValue() {
		// An absent tag reads as "", never null.
		return getTags().getString(Tag.CodeValue, "");
	}

	/**
	 * Sets Code Value value.
	 *
	 * @param value
	 *            value to set.
	 */
	public void setCodeValue(String value) {
		// An empty value is ignored rather than written, so this setter can never blank an
		// existing Code Value.
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		if (!VRs.validVrSH(value)) {
			// The message is prefixed with the macro name, for example "Bad Item Code Value: vr=SH
			// with value='...'".
			throw new IODException("Bad " + this.getTagSQName() + "Code Value: vr=SH with value='" + value + "'");
		}
		setCodeValueTag(value);
	}

	/**
	 * Directly sets Code Value tag in DICOM.
	 *
	 * @param value
	 *            Code Value (0008,0100) to set.
	 */
	public void setCodeValueTag(String value) {
		getTags().setString(Tag.CodeValue, VR.SH, value);
	}

	/**
	 * Returns Coding Scheme Designator.
	 *
	 * @return the Coding Scheme Designator.
	 */
	public String getCodingSchemeDesignator() {
		return getTags().getString(Tag.CodingSchemeDesignator, "");
	}

	/**
	 * Sets Coding Scheme Designator value.
	 *
	 * @param value
	 *            value to set.
	 */
	public void setCodingSchemeDesignator(String value) {
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		if (!VRs.validVrSH(value)) {
			throw new IODException(
					"Bad " + this.getTagSQName() + "Coding Scheme Designator: vr=SH with value='" + value + "'");
		}
		setCodingSchemeDesignatorTag(value);
	}

	/**
	 * Directly sets Coding Scheme Designator tag in DICOM.
	 *
	 * @param value
	 *            Coding Scheme Designator (0008,0102) to set.
	 */
	public void setCodingSchemeDesignatorTag(String value) {
		getTags().setString(Tag.CodingSchemeDesignator, VR.SH, value);
	}

	/**
	 * Returns Coding Scheme Version.
	 *
	 * @return the Coding Scheme Version.
	 */
	public String getCodingSchemeVersion() {
		return getTags().getString(Tag.CodingSchemeVersion, "");
	}

	/**
	 * Sets Coding Scheme Version value.
	 *
	 * @param value
	 *            value to set.
	 */
	public void setCodingSchemeVersion(String value) {
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		if (!VRs.validVrSH(value)) {
			throw new IODException(
					"Bad " + this.getTagSQName() + "Coding Scheme Version: vr=SH with value='" + value + "'");
		}
		setCodingSchemeVersionTag(value);
	}

	/**
	 * Directly sets Coding Scheme Version tag in DICOM.
	 *
	 * @param value
	 *            Coding Scheme Version (0008,0103) to set.
	 */
	public void setCodingSchemeVersionTag(String value) {
		getTags().setString(Tag.CodingSchemeVersion, VR.SH, value);
	}

	/**
	 * Returns Code Meaning.
	 *
	 * @return the Code Meaning.
	 */
	public String getCodeMeaning() {
		return getTags().getString(Tag.CodeMeaning, "");
	}

	/**
	 * Sets Code Meaning value.
	 *
	 * @param value
	 *            value to set.
	 */
	public void setCodeMeaning(String value) {
		// Unlike the other setters there is no empty check here. An empty Code Meaning is passed
		// to validVrLO and written if it is accepted.
		if (!VRs.validVrLO(value)) {
			throw new IODException("Bad " + this.getTagSQName() + "Code Meaning: vr=LO with value='" + value + "'");
		}
		setCodeMeaningTag(value);
	}

	/**
	 * Directly sets Code Meaning tag in DICOM.
	 *
	 * @param value
	 *            Code Meaning (0008,0104) to set.
	 */
	public void setCodeMeaningTag(String value) {
		getTags().setString(Tag.CodeMeaning, VR.LO, value);
	}

	/**
	 * Validate all macro attributes.
	 */
	public void validate() {
		// Validation re-runs each setter on its current value. A valid value is written back
		// unchanged, and the first invalid field throws IODException. Empty attributes skip all
		// checks.
		if (ModuleUtils.isEmpty(getTags())) {
			return;
		}
		setCodeValue(getCodeValue());
		setCodeMeaning(getCodeMeaning());
		setCodingSchemeDesignator(getCodingSchemeDesignator());
		setCodingSchemeVersion(getCodingSchemeVersion());
	}

	/**
	 * Remove all empty DICOM tags from macro attributes.
	 *
	 * @param parentTags
	 *            DICOM parent tags to remove empty tags from.
	 */
	@Override
	public void clearEmptyTags(Attributes parentTags) {
		// Cleans both this macro's attributes and the given parent, since the code fields may live
		// in either.
		cleanTags(getTags());
		cleanTags(parentTags);
	}

	/**
	 * Remove all empty DICOM tags from given DICOM attributes.
	 *
	 * @param tags
	 *            DICOM attributes tags.
	 */
	private void cleanTags(Attributes tags) {
		if (tags == null)
			return;
		// Code Meaning is left out of this list on purpose and handled below.
		ModuleUtils.clearEmptyTags(tags, Tag.CodeValue, Tag.CodingSchemeDesignator, Tag.CodingSchemeVersion);
		// A blank Code Meaning is dropped only when it is the sole remaining tag, and then the
		// whole item is cleared. For example, an item holding only Code Meaning "  " becomes
		// empty. An item that also has a Code Value keeps its blank Code Meaning.
		if (tags.size() == 1 && tags.contains(Tag.CodeMeaning)) {
			if (tags.getString(Tag.CodeMeaning, "").trim().isEmpty()) {
				tags.clear();
			}
		}
	}
}
