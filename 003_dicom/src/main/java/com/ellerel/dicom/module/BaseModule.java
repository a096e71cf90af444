package com.ellerel.dicom.module;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.factory.BaseAttributes;

import java.util.ArrayList;

import org.dcm4che3.data.Attributes;

/**
 * Base for all modules: holds a display name and a lazily created tag set. Subclasses override
 * validate, clear and clearEmptyTags.
 */
public class BaseModule {

	private String name;
	private BaseAttributes tags;

	public BaseModule() {
	}

	public BaseModule(String name) {
		this.name = name;
	}

	public BaseModule(String name, BaseAttributes tags) {
		this.name = name;
		this.tags = tags;
	}

	public String getName() {
		return ModuleUtils.getString(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public BaseAttributes getTags() {
		// Created on first use, so getTags() never returns null and callers need no null checks.
		if (tags == null)
			tags = new BaseAttributes();
		return tags;
	}

	public void setTags(BaseAttributes tags) {
		this.tags = tags;
	}

	//==============================
	/** Validate tags in module */
	public void validate() {
	}

	//==============================
	/** Validate tags in module from all dicom tags source  */
	public void validate(BaseAttributes tags) {
	}

	/**
	 * Update new tags from dicom set
	 *
	 * @param tags - dicom tags set, can be null
	 */
	public void updateWithModuleTags(BaseAttributes tags) {
		if (tags != null) {
			// Merges this module's tags into the caller's set. A null set is ignored.
			tags.addAll(getTags());
		}
	}
	
	public String[] listToArrayString(Object tags) {
		if (tags == null) {
			return new String[0];
		}
		String[] items;
		// Only an ArrayList or a String[] is accepted. Any other type fails the cast below, and
		// non-String list elements fail toArray.
		if (tags instanceof ArrayList) {
			ArrayList<?> list = (ArrayList<?>) tags;
			items = list.toArray(new String[list.size()]);
		} else {
			items = (String[]) tags;
		}
		return items;
	}

	/** Clear tags in module */
	public void clear() {
		getTags().clear();
	}

	/** Is value tag empty in to BaseAttributes tags */
	public boolean valueIsEmpty(BaseAttributes tags, int tag) {
		if (tags == null) {
			return true;
		}
		return ModuleUtils.isEmpty(tags.getString(tag));
	}

	/** Is value is absent in current Module tags and in out tags */
	public boolean valueIsEmptyBoth(BaseAttributes tags, int tag) {
		boolean empty = true;
		if (tags != null)
			empty = ModuleUtils.isEmpty(tags.getString(tag));
		// True only when the value is blank in both the given set and this module. A null given
		// set counts as blank.
		return empty && ModuleUtils.isEmpty(getTags().getString(tag));
	}

	/** Is value exist in current Module tags or in out tags */
	public boolean tagExist(BaseAttributes tags, int tag) {
		boolean exists = false;
		if (tags != null)
			exists = tags.contains(tag);
		// A null given set falls back to this module's tags alone. This checks presence, not
		// value, so an empty tag still counts.
		return exists || getTags().contains(tag);
	}

	//==============================

	/** Is value tag empty in Module  */
	public boolean valueIsEmpty(int tag) {
		return ModuleUtils.isEmpty(getTags().getString(tag));
	}

	/** Clear tags with empty value in module */
	public void clearEmptyTags() {
		clearEmptyTags(null);
	}

	/**
	 * Clear empty tags in module, and other tags in all IOD if set
	 * 
	 * @param tags - can be null
	 */
	public void clearEmptyTags(Attributes tags) {
	}
}
