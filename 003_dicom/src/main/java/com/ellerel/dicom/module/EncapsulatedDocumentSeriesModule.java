/*
 * Series module for encapsulated documents: reuses the common series accessors and checks, then
 * copies its own tags into the given set.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.factory.BaseAttributes;

public class EncapsulatedDocumentSeriesModule extends CommonSeriesModule {

	private static final String NAME = "Encapsulated Document Series";

	public EncapsulatedDocumentSeriesModule() {
		super(NAME);
	}

	public EncapsulatedDocumentSeriesModule(BaseAttributes tags) {
		super(NAME, tags);
	}

	@Override
	public void validate(BaseAttributes tags) {
		super.validate(tags); 

		// Runs only after super.validate, which can throw when a required value such as Modality
		// is empty in both tag sets.
		updateWithModuleTags(tags);
	}
}
