package com.ellerel.dicom.macro;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.factory.BaseAttributes;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;

/**
 * Base SQ DICOM macro representation.
 */
public class BaseSQMacro {
	private Sequence sequence;
	private final int sqTag;
	private String tagSQName = "";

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
	public BaseSQMacro(Sequence sequence, int sqTag, String tagSQName) {
		this.sequence = sequence;
		this.sqTag = sqTag;
		this.tagSQName = tagSQName;
	}

	/**
	 * Returns DICOM sequence.
	 *
	 * @return the sequence.
	 */
	public Sequence getSequence() {
		// Created lazily in a fresh BaseAttributes with room for one item, so callers never get
		// null. Its parent is that new container, not any caller's dataset.
		if (sequence == null) {
			sequence = new BaseAttributes().newSequence(sqTag, 1);
		}
		return sequence;
	}

	/**
	 * Sets DICOM sequence.
	 *
	 * @param sequence
	 *            sequence to set.
	 */
	public void setSequence(Sequence sequence) {
		this.sequence = sequence;
	}

	/**
	 * Returns SQ tag.
	 *
	 * @return the SQ tag.
	 */
	public int getSqTag() {
		return sqTag;
	}

	/**
	 * Returns tag sequence name used in DICOM IOD validation.
	 *
	 * @return tag seqnence name.
	 */
	public String getTagSQName() {
		if (ModuleUtils.isEmpty(tagSQName))
			return "";
		return tagSQName.trim() + " ";
	}

	/**
	 * Remove sequence and its inner attributes.
	 */
	public void clear() {
		// The SQ tag is detached from its parent first, then the items are dropped. A sequence
		// without a parent is only emptied.
		Attributes parent =getSequence().getParent();
		if (parent != null) 
			parent.remove(sqTag);
		getSequence().clear();		
	}

	/**
	 * Appends sequence item tags.
	 *
	 * @param value
	 *            DICOM sequence item tags to set.
	 */
	public void setTagItem(BaseAttributes value) {
		getSequence().add(value);
	}

	/**
	 * Returns DICOM sequence item tags.
	 *
	 * @return DICOM sequence item tags.
	 */
	public List<BaseAttributes> getTagItems() {
		return BaseAttributes.getSqItems(getSequence());
	}

	/**
	 * Returns DICOM sequence item tags by given item index.
	 *
	 * @param itemIndex
	 *            sequence item index to get sequence item tags.
	 * 
	 * @return DICOM sequence item tags.
	 */
	public BaseAttributes getTagItem(int itemIndex) {
		// An index outside the item list throws rather than returning null.
		return getTagItems().get(itemIndex);
	}

	/**
	 * Validate all macro attributes.
	 */
	public void validate() {
	}

	/**
	 * Remove all empty DICOM tags from macro attributes.
	 */
	public void clearEmptyTags() {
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

	/**
	 * Remove all empty tags in DICOM macro.
	 *
	 * @param sqTag
	 *            DICOM parent tag sequence.
	 *
	 * @param parentTags
	 *            DICOM parent tags to remove empty tags from.
	 * 
	 * @param macro
	 *            DICOM macro used to clear empty tags of each sequence item.
	 */
	public static void clearEmptyBaseMacroTags(final Attributes parentTags, final int sqTag, final BaseMacro macro) {
		if (parentTags == null)
			return;

		final Sequence sq = parentTags.getSequence(sqTag);
		if (sq == null)
			return;

		// The loop walks backwards so that removing item i does not shift the items not yet
		// visited.
		for (int i = sq.size() - 1; i >= 0; --i) {
			final Attributes attributes = sq.get(i);
			// Items that were already empty are skipped and kept; only items that become empty
			// after cleaning are removed.
			if (ModuleUtils.isEmpty(attributes))
				continue;
			// The macro serves only as a cleaner for each item; its own tags are cleaned
			// alongside.
			macro.clearEmptyTags(attributes);
			if (ModuleUtils.isEmpty(attributes)) {
				attributes.clear();
				sq.remove(i);
			}
		}
		// Once no items remain, the SQ tag itself is removed from the parent.
		if (sq.isEmpty())
			parentTags.remove(sqTag);
	}
}
