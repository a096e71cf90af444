package com.ellerel.dicom.macro;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Request Attributes macro: four SH/LO request fields plus a Scheduled Protocol Code Sequence of
 * code items.
 */
public class RequestAttributesMacro extends BaseMacro {
	/**
	 * Constructor.
	 *
	 * @param tagSQName
	 *            tag sequence name used in DICOM IOD validation.
	 */
	public RequestAttributesMacro(String tagSQName) {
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
	public RequestAttributesMacro(BaseAttributes tags, String tagSQName) {
		super(tags, tagSQName);
	}

	/**
	 * Returns Requested Procedure ID.
	 *
	 * @return the Requested Procedure ID.
	 */
	public String getRequestedProcedureID() {
		// An absent tag reads as "", never null.
		return getTags().getString(Tag.RequestedProcedureID, "");
	}

	/**
	 * Sets Requested Procedure ID value.
	 *
	 * @param value
	 *            value to set.
	 */
	public void setRequestedProcedureID(String value) {
		// An empty value is ignored, not written, so the setter cannot clear the tag; the three
		// setters below behave the same.
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		if (!VRs.validVrSH(value)) {
			// SH is checked here; the two description setters check LO instead.
			throw new IODException(
					"Bad " + this.getTagSQName() + "Requested Procedure ID: vr=SH with value='" + value + "'");
		}
		setRequestedProcedureIDTag(value);
	}

	/**
	 * Directly sets Requested Procedure ID tag in DICOM.
	 *
	 * @param value
	 *            Requested Procedure ID (0040,1001) to set.
	 */
	public void setRequestedProcedureIDTag(String value) {
		getTags().setString(Tag.RequestedProcedureID, VR.SH, value);
	}

	/**
	 * Returns Requested Procedure Description.
	 *
	 * @return the Requested Procedure Description.
	 */
	public String getRequestedProcedureDescription() {
		return getTags().getString(Tag.RequestedProcedureDescription, "");
	}

	/**
	 * Sets Requested Procedure Description value.
	 *
	 * @param value
	 *            value to set.
	 */
	public void setRequestedProcedureDescription(String value) {
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		if (!VRs.validVrLO(value)) {
			throw new IODException(
					"Bad " + this.getTagSQName() + "Requested Procedure Description: vr=LO with value='" + value + "'");
		}
		setRequestedProcedureDescriptionTag(value);
	}

	/**
	 * Directly sets Requested Procedure Description tag in DICOM.
	 *
	 * @param value
	 *            Requested Procedure Description (0032,1060) to set.
	 */
	public void setRequestedProcedureDescriptionTag(String value) {
		getTags().setString(Tag.RequestedProcedureDescription, VR.LO, value);
	}

	/**
	 * Returns Scheduled Procedure Step ID.
	 *
	 * @return the Scheduled Procedure Step ID.
	 */
	public String getScheduledProcedureStepID() {
		return getTags().getString(Tag.ScheduledProcedureStepID, "");
	}

	/**
	 * Sets Scheduled Procedure Step ID value.
	 *
	 * @param value
	 *            value to set.
	 */
	public void setScheduledProcedureStepID(String value) {
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		if (!VRs.validVrSH(value)) {
			throw new IODException(
					"Bad " + this.getTagSQName() + "Scheduled Procedure Step ID: vr=SH with value='" + value + "'");
		}
		setScheduledProcedureStepIDTag(value);
	}

	/**
	 * Directly sets Scheduled Procedure Step ID tag in DICOM.
	 *
	 * @param value
	 *            Scheduled Procedure Step ID (0040,0009) to set.
	 */
	public void setScheduledProcedureStepIDTag(String value) {
		getTags().setString(Tag.ScheduledProcedureStepID, VR.SH, value);
	}

	/**
	 * Returns Scheduled Procedure Step Description.
	 *
	 * @return the Scheduled Procedure Step Description.
	 */
	public String getScheduledProcedureStepDescription() {
		return getTags().getString(Tag.ScheduledProcedureStepDescription, "");
	}

	/**
	 * Sets Scheduled Procedure Step Description value.
	 *
	 * @param value
	 *            value to set.
	 */
	public void setScheduledProcedureStepDescription(String value) {
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		if (!VRs.validVrLO(value)) {
			throw new IODException("Bad " + this.getTagSQName()
					+ "Scheduled Procedure Step Description: vr=LO with value='" + value + "'");
		}
		setScheduledProcedureStepDescriptionTag(value);
	}

	/**
	 * Directly sets Scheduled Procedure Step Description tag in DICOM.
	 *
	 * @param value
	 *            Scheduled Procedure Step Description (0040,0007) to set.
	 */
	public void setScheduledProcedureStepDescriptionTag(String value) {
		getTags().setString(Tag.ScheduledProcedureStepDescription, VR.LO, value);
	}

	/**
	 * Returns Scheduled Protocol Code Sequence.
	 *
	 * @return the Scheduled Protocol Code Sequence.
	 */
	public List<BasicCodeMacro> getScheduledProtocolCodeSequence() {
		final List<BasicCodeMacro> items = new ArrayList<>();
		// Every code item shares one name, ".../Scheduled Protocol Code Sequence", so messages do
		// not show which item failed.
		List<BaseAttributes> itemTags = getTags().getTagSqItems(Tag.ScheduledProtocolCodeSequence);
		if (!ModuleUtils.isEmpty(itemTags)) {
			itemTags.forEach(item -> {
				// Empty items are skipped, so the returned list can be shorter than the sequence.
				if (!ModuleUtils.isEmpty(item)) {
					items.add(new BasicCodeMacro(item, getTagSQName() + "/Scheduled Protocol Code Sequence"));
				}
			});
		}
		return items;
	}

	/**
	 * Sets Scheduled Protocol Code Sequence value.
	 *
	 * @param value
	 *            value to set.
	 */
	public void setScheduledProtocolCodeSequence(List<BasicCodeMacro> value) {
		// Every item is validated before any is added, so one bad code throws IODException and
		// leaves this macro's sequence untouched.
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		for (BasicCodeMacro item : value) {
			item.validate();
		}
		setScheduledProtocolCodeSequenceTag(value);
	}

	/**
	 * Directly sets Scheduled Protocol Code Sequence tag in DICOM.
	 *
	 * @param value
	 *            Scheduled Protocol Code Sequence (0040,0008) to set.
	 */
	public void setScheduledProtocolCodeSequenceTag(List<BasicCodeMacro> value) {
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		// Items with empty attributes are skipped, and each remaining item is passed to setSqItems
		// on its own.
		value.forEach(item -> {
			if (!ModuleUtils.isEmpty(item.getTags())) {
				getTags().setSqItems(Tag.ScheduledProtocolCodeSequence, item.getTags());
			}
		});
	}

	/**
	 * Validate all macro attributes.
	 */
	public void validate() {
		// Empty attributes skip validation. Otherwise the four string fields are checked in order
		// through their setters, then each code item, and the first failure throws IODException.
		final BaseAttributes tags = getTags();
		if (ModuleUtils.isEmpty(tags)) {
			return;
		}
		setRequestedProcedureDescription(getRequestedProcedureDescription());
		setRequestedProcedureID(getRequestedProcedureID());
		setScheduledProcedureStepDescription(getScheduledProcedureStepDescription());
		setScheduledProcedureStepID(getScheduledProcedureStepID());
		List<BasicCodeMacro> items = getScheduledProtocolCodeSequence();
		for (BasicCodeMacro item : items) {
			item.validate();
		}
	}

	/**
	 * Remove all empty DICOM tags from macro attributes.
	 *
	 * @param parentTags
	 *            DICOM parent tags to remove empty tags from.
	 */
	@Override
	public void clearEmptyTags(Attributes parentTags) {
		// The four string tags are cleaned in this macro's attributes and, when given, in the
		// parent as well.
		ModuleUtils.clearEmptyTags(getTags(), Tag.RequestedProcedureID, Tag.RequestedProcedureDescription,
				Tag.ScheduledProcedureStepID, Tag.ScheduledProcedureStepDescription);
		if (parentTags != null) {
			ModuleUtils.clearEmptyTags(parentTags, Tag.RequestedProcedureID, Tag.RequestedProcedureDescription,
					Tag.ScheduledProcedureStepID, Tag.ScheduledProcedureStepDescription);
		}
		// Code items are cleaned before the sequence checks below, so items emptied here count as
		// empty there.
		getScheduledProtocolCodeSequence().forEach(p -> p.clearEmptyTags());
		BaseSQMacro.clearEmptyBaseMacroTags(parentTags, Tag.ScheduledProtocolCodeSequence,
				new BasicCodeMacro(getTagSQName() + "/Scheduled Protocol Code Sequence"));
		// Empty items are skipped by the getter, so a sequence whose items are all empty is
		// removed here too.
		if (getScheduledProtocolCodeSequence().isEmpty()) {
			getTags().remove(Tag.ScheduledProtocolCodeSequence);
		}
		// Drops the parent's Scheduled Protocol Code Sequence if it has no items left.
		BaseAttributes.removeEmptySequence(parentTags, Tag.ScheduledProtocolCodeSequence);
	}
}
