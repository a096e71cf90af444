package com.ellerel.dicom.macro;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.factory.BaseAttributes;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;

/**
 * Sequence of Request Attributes macro items under a given SQ tag.
 */
public class RequestAttributesSQMacro extends BaseSQMacro {
	/**
	 * Constructor.
	 *
	 * @param sequence
	 *            DICOM sequence.
	 * 
	 * @param sqTag
	 *            DICOM SQ tag.
	 * 
	 * @param tagSQName
	 *            tag sequence name used in DICOM IOD validation.
	 */
	public RequestAttributesSQMacro(Sequence sequence, int sqTag, String tagSQName) {
		super(sequence, sqTag, tagSQName);
	}

	/**
	 * Replaces sequence items with given item tags.
	 *
	 * @param value
	 *            DICOM sequence item tags to set.
	 */
	public void setSequenceTags(List<RequestAttributesMacro> value) {
		// Existing items are dropped first, so a null or empty list leaves an empty sequence.
		getSequence().clear();
		if (ModuleUtils.isEmpty(value)) {
			return;
		}
		for (RequestAttributesMacro requestAttributesMacro : value) {
			setSequenceItemTag(requestAttributesMacro);
		}
	}

	/**
	 * Appends sequence item tag.
	 *
	 * @param value
	 *            DICOM sequence item tag to set.
	 */
	public void setSequenceItemTag(RequestAttributesMacro value) {
		// Null macros and macros with empty attributes are skipped, so no empty item is appended.
		if (value != null && !ModuleUtils.isEmpty(value.getTags())) {
			setTagItem(value.getTags());
		}
	}

	/**
	 * Returns DICOM sequence item tags.
	 *
	 * @return DICOM sequence item tags.
	 */
	public List<RequestAttributesMacro> getSequenceTags() {
		final List<BaseAttributes> itemTags = getTagItems();
		int count = itemTags.size();
		List<RequestAttributesMacro> items = new ArrayList<>(count);
		// Empty items are skipped, but each name keeps its real index. Items [A, empty, B] give
		// names ending "/0" and "/2".
		for (int i = 0; i < count; i++) {
			if (!ModuleUtils.isEmpty(itemTags.get(i))) {
				items.add(new RequestAttributesMacro(itemTags.get(i), getTagSQName() + "/" + i));
			}
		}
		return items;
	}

	/**
	 * Returns DICOM sequence item tag by given item index.
	 *
	 * @param itemIndex
	 *            sequence item index to get sequence item tag.
	 * 
	 * @return DICOM sequence item tag.
	 */
	public RequestAttributesMacro getSequenceItemTag(int itemIndex) {
		BaseAttributes item = getTagItem(itemIndex);
		// Returns null for an empty item; an out-of-range index throws from getTagItem.
		if (item != null && !item.isEmpty()) {
			return new RequestAttributesMacro(item, getTagSQName() + "/" + itemIndex);
		}
		return null;
	}

	/**
	 * Validate all macro attributes.
	 */
	@Override
	public void validate() {
		validate(getSequenceTags());
	}

	/**
	 * Validate all macro attributes.
	 *
	 * @param items
	 *            DICOM macro items.
	 */
	public static void validate(List<RequestAttributesMacro> items) {
		if (ModuleUtils.isEmpty(items)) {
			return;
		}
		for (RequestAttributesMacro item : items) {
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
		// Each item is cleaned first, and emptied items are then removed. Next the SQ tag is
		// cleaned in parentTags and in the sequence's own parent, and the tag is dropped wherever
		// it has no items left.
		getSequenceTags().forEach(c -> c.clearEmptyTags());
		Sequence sequence = getSequence();
		RequestAttributesMacro macro = new RequestAttributesMacro(getTagSQName());
		BaseAttributes.removeEmptySequenceItems(sequence);
		clearEmptyBaseMacroTags(parentTags, getSqTag(), macro);
		if (sequence != null) {
			clearEmptyBaseMacroTags(sequence.getParent(), getSqTag(), macro);
			BaseAttributes.removeEmptySequence(sequence.getParent(), getSqTag());
		}
		BaseAttributes.removeEmptySequence(parentTags, getSqTag());
	}
}
