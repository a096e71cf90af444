package com.ellerel.dicom.macro;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.factory.BaseAttributes;

import org.dcm4che3.data.Attributes;

/**
 * Base DICOM macro representation.
 */
public class BaseMacro {
	private BaseAttributes tags;
	private final String tagSQName;

	/**
	 * Constructor.
	 *
	 * @param tagSQName
	 *            tag sequence name used in DICOM IOD validation.
	 */
	public BaseMacro(String tagSQName) {
		this.tagSQName = tagSQName;
		this.tags = new BaseAttributes();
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
	public BaseMacro(BaseAttributes tags, String tagSQName) {
		this.tagSQName = tagSQName;
		this.tags = tags;
	}

	/**
	 * Returns DICOM attribute tags.
	 *
	 * @return DICOM attributes.
	 */
	public BaseAttributes getTags() {
		return tags;
	}

	/**
	 * Sets DICOM attribute tags.
	 *
	 * @param tags
	 *            DICOM attributes.
	 */
	public void setTags(BaseAttributes tags) {
		this.tags = tags;
	}

	/**
	 * Returns tag sequence name used in DICOM IOD validation.
	 *
	 * @return tag seqnence name.
	 */
	public String getTagSQName() {
		// An empty or null name yields "", otherwise the trimmed name plus one trailing space, so
		// it can go straight in front of a field name in messages. For example, " Item" gives
		// "Item ", which reads "Item Code Value".
		if (ModuleUtils.isEmpty(tagSQName))
			return "";
		return tagSQName.trim() + " ";
	}

	/**
	 * Remove all empty DICOM tags from macro attributes.
	 */
	public void clearEmptyTags() {
		// A null parent means only this macro's own attributes are cleaned; subclasses override
		// the one-argument form.
		clearEmptyTags(null);
	}

	/**
	 * Remove all empty DICOM tags from macro attributes.
	 *
	 * @param parentTags
	 *            DICOM parent tags to remove empty tags from.
	 */
	public void clearEmptyTags(Attributes parentTags) {
	}
}
