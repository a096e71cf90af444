package com.ellerel.dicom.macro;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * SOP Instance Reference macro: a pair of Referenced SOP Class and Instance UIDs.
 */
public class SOPInstanceReferenceMacro extends BaseMacro {
	/**
	 * Constructor.
	 *
	 * @param tagSQName
	 *            tag sequence name used in DICOM IOD validation.
	 */
	public SOPInstanceReferenceMacro(String tagSQName) {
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
	public SOPInstanceReferenceMacro(BaseAttributes tags, String tagSQName) {
		super(tags, tagSQName);
	}

	/**
	 * Returns Referenced SOP Class UID.
	 *
	 * @return the Referenced SOP Class UID.
	 */
	public String getReferencedSOPClassUID() {
		// An absent tag reads as "", never null.
		return getTags().getString(Tag.ReferencedSOPClassUID, "");
	}

	/**
	 * Sets Referenced SOP Class UID value.
	 *
	 * @param referencedSOPClassUID
	 *            value to set.
	 */
	public void setReferencedSOPClassUID(String referencedSOPClassUID) {
		// There is no empty check here, unlike the code and request setters. An empty or null UID
		// goes to validVrUI, and that method alone decides whether it passes.
		if (!VRs.validVrUI(referencedSOPClassUID)) {
			throw new IODException("Bad " + this.getTagSQName() + "Referenced SOP Class UID: vr=UI with value='"
					+ referencedSOPClassUID + "'");
		}
		setReferencedSOPClassUIDTag(referencedSOPClassUID);
	}

	/**
	 * Directly sets Referenced SOP Class UID tag in DICOM.
	 *
	 * @param referencedSOPClassUID
	 *            Referenced SOP Class UID (0008,1150) to set.
	 */
	public void setReferencedSOPClassUIDTag(String referencedSOPClassUID) {
		getTags().setString(Tag.ReferencedSOPClassUID, VR.UI, referencedSOPClassUID);
	}

	/**
	 * Returns Referenced SOP Instance UID.
	 *
	 * @return the Referenced SOP Instance UID.
	 */
	public String getReferencedSOPInstanceUID() {
		return getTags().getString(Tag.ReferencedSOPInstanceUID, "");
	}

	/**
	 * Sets Referenced SOP Instance UID value.
	 *
	 * @param referencedSOPInstanceUID
	 *            value to set.
	 */
	public void setReferencedSOPInstanceUID(String referencedSOPInstanceUID) {
		if (!VRs.validVrUI(referencedSOPInstanceUID)) {
			throw new IODException("Bad " + this.getTagSQName() + "Referenced SOP Instance UID: vr=UI with value='"
					+ referencedSOPInstanceUID + "'");
		}
		setReferencedSOPInstanceUIDTag(referencedSOPInstanceUID);
	}

	/**
	 * Directly sets Referenced SOP Instance UID tag in DICOM.
	 *
	 * @param referencedSOPInstanceUID
	 *            Referenced SOP Instance UID (0008,1155) to set.
	 */
	public void setReferencedSOPInstanceUIDTag(String referencedSOPInstanceUID) {
		getTags().setString(Tag.ReferencedSOPInstanceUID, VR.UI, referencedSOPInstanceUID);
	}

	/**
	 * Validate all macro attributes.
	 */
	public void validate() {
		// Empty attributes skip validation. Otherwise the class UID is checked before the instance
		// UID, and the first invalid one throws IODException.
		final BaseAttributes tags = getTags();
		if (ModuleUtils.isEmpty(tags)) {
			return;
		}
		setReferencedSOPClassUID(getReferencedSOPClassUID());
		setReferencedSOPInstanceUID(getReferencedSOPInstanceUID());
	}

	/**
	 * Remove all empty DICOM tags from macro attributes.
	 *
	 * @param parentTags
	 *            DICOM parent tags to remove empty tags from.
	 */
	@Override
	public void clearEmptyTags(Attributes parentTags) {
		// Cleans both this macro's attributes and the parent, since the UIDs may live in either.
		removeEmptyTags(getTags());
		removeEmptyTags(parentTags);
	}

	// Both UIDs are removed only when neither of them has a value.
	private void removeEmptyTags(Attributes parentTags) {
		// A null parent is ignored. A pair with only one UID set keeps both tags, including the
		// empty one.
		if (parentTags != null && ModuleUtils.isEmpty(parentTags.getString(Tag.ReferencedSOPClassUID, ""))
				&& ModuleUtils.isEmpty(parentTags.getString(Tag.ReferencedSOPInstanceUID, ""))) {
			parentTags.remove(Tag.ReferencedSOPClassUID);
			parentTags.remove(Tag.ReferencedSOPInstanceUID);
		}
	}
}
