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

/**
 * Holds the General Image module tags. Each setX checks its value and then writes through setXTag;
 * setXTag writes the value as given, with no checks.
 */
public class GeneralImageModule extends BaseModule {
	
	private final static String BUT_VALUE = ", but value='";
	
	// Type 2C
	public final static List<String> anatomicOrientationEmptyOrBIPED = Collections.unmodifiableList(Arrays.asList("A", "P", "R", "L", "H", "F"));
	/**
	 * "R" and "L" appear in both lists. Which list applies depends only on
	 * AnatomicalOrientationType.
	 */
	public final static List<String> anatomicOrientationQUADRUPED = Collections.unmodifiableList(Arrays.asList("LE", "RT", "D", "V", "CR", "CD", "R", "M", "L", "PR", "DI", "PA", "PL"));

	// Type 3
	public final static List<String> lossyImageCompression = Collections.unmodifiableList(Arrays.asList("00", "01"));

	public final static List<String> pixelDataCharacteristics = Collections.unmodifiableList(Arrays.asList("ORIGINAL", "DERIVED"));

	public final static List<String> patientExaminationCharacteristics = Collections.unmodifiableList(Arrays.asList("PRIMARY", "SECONDARY"));
	
	private static final String NAME = "General Image";
	
	/**
	 * Create General Image Module and initialize empty tags
	 */
	public GeneralImageModule() {
		super(NAME);
	}
	
	/**
	 * Create General Image Module from base tags
	 * 
	 * @param tags the base tags
	 */
	public GeneralImageModule(BaseAttributes tags) {
		super(NAME, tags);
	}

	/**
	 * (0020,0013) Type 2<br/>
	 * Instance Number<br/>
	 * A number that identifies this image. Limited IS string but always returning as string
	 * 
	 * @return Instance Number
	 */
	public String getInstanceNumber() {
		return getTags().getString(Tag.InstanceNumber, "");
	}
	
	/**
	 * (0020,0013) VR=IS, VM=1, Type 2<br/>
	 * Instance Number<br/>
	 * A number that identifies this image.
	 * 
	 * @param value Instance Number. Not required <code>null</code> or empty string "", but maximum length 11 and there should be no character "."
	 */
	public void setInstanceNumber(String value) {
		// Type 2: an empty value passes unchecked and is still written, so the tag exists with no
		// value.
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrIS(value)) {
			throw new IODException("Bad Image Instance Number: vr=IS with value='" + value + "'");
		}
		setInstanceNumberTag(value);
	}
	
	/**
	 * Writes without the IS check; setInstanceNumber is the checked path.
	 */
	public void setInstanceNumberTag(String value) {
		getTags().setString(Tag.InstanceNumber, VR.IS, value);
	}
	
	/**
	 * (0020,0020) Type 2C<br/>
	 * Patient Orientation
	 * 
	 * @return Patient Orientation
	 */
	public String[] getPatientOrientation() {
		return getTags().getStringItems(Tag.PatientOrientation);
	}
	
	/**
	 * (0020,0020) VR=CS, Not allowed VM=2, Type 2C<br/>
	 * Patient Orientation<br/>
	 * Direction/orientation of the rows/columns relatively to the patient
	 * 
	 * @param leftToRight Left to right values of Patient Orientation
	 * @param topToBottom Top to bottom values of Patient Orientation
	 */
	public void setPatientOrientation(String leftToRight, String topToBottom) {
		// When both sides are empty, a zero-length array is written, keeping the Type 2C tag
		// present with no value. If only one side is empty, both sides still go through the CS
		// check.
		if (ModuleUtils.isEmpty(leftToRight) && ModuleUtils.isEmpty(topToBottom)) {
			setPatientOrientationTag(new String[0]);
		} else {
			if (!VRs.validVrCS(leftToRight)) {
				throw new IODException("Bad Image Patient Orientation Left To Right: vr=CS with value='" + leftToRight + "'");
			}
			if (!VRs.validVrCS(topToBottom)) {
				throw new IODException("Bad Image Patient Orientation Top To Bottom: vr=CS with value='" + topToBottom + "'");
			}
			String [] items = {leftToRight, topToBottom};
			setPatientOrientationTag(items);
		}
	}
	
	/**
	 * Set Patient Orientation value
	 * @param item Patient Orientation value
	 */
	public void setPatientOrientationTag(String[] item) {
		getTags().setString(Tag.PatientOrientation, VR.CS, item);
	}
	
	/**
	 * (0008,0023) Type 2<br/>
	 * Content Date
	 * 
	 * @return Content Date
	 */
	public String getContentDate() {
		return getTags().getString(Tag.ContentDate, "");
	}
	
	/**
	 * (0008,0023) VR=DA, VM=1, Type 2<br/>
	 * Content Date
	 * 
	 * @param value Content Date in format YYYYMMDD. Not required <code>null</code> or empty string
	 */
	public void setContentDate(String value) {
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrDA(value)) {
			throw new IODException("Bad Image Content Date: vr=DA with value='" + value + "'");
		}
		setContentDateTag(value);
	}
	
	/**
	 * Set Content Date value
	 * @param value Content Date
	 */
	public void setContentDateTag(String value) {
		getTags().setString(Tag.ContentDate, VR.DA, value);
	}
	
	/**
	 * (0008,0033) Type 2<br/>
	 * Content Time<br/>
	 * The time the data set was created
	 * 
	 * @return Content Time
	 */
	public String getContentTime() {
		return getTags().getString(Tag.ContentTime, "");
	}
	
	/**
	 * (0008,0033) VR=TM, VM=1, Type 2<br/>
	 * The time the data set was created
	 * 
	 * @param value Content Time in format HHMMSS. Not required <code>null</code> or empty string
	 */
	public void setContentTime(String value) {
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrTM(value)) {
			throw new IODException("Bad Image Content Time: vr=TM with value='" + value + "'");
		}
		setContentTimeTag(value);
	}

	/**
	 * Set Content Time value
	 * @param value Content Time
	 */
	public void setContentTimeTag(String value) {
		getTags().setString(Tag.ContentTime, VR.TM, value);
	}
	
	/**
	 * (0028,2110) VR=CS, VM=1, Type 3<br/>
	 * Lossy Image Compression.<br/>
	 * Defines whether an Image has been subjected to lossy compression. Enumerated Values:
	 * "00" = image has not been subjected to lossy compression
	 * "01" = image has been subjected to lossy compression<br/>
	 * Ex: 00, 01
	 * 
	 * @return Lossy Image Compression Type
	 */
	public String getLossyImageCompression() {
		return getTags().getString(Tag.LossyImageCompression, "");
	}
	
	/**
	 * (0028,2110) Type 3<br/>
	 * Lossy Image Compression.<br/>
	 * Defines whether an Image has been subjected to lossy compression. Enumerated Values:
	 * "00" = image has not been subjected to lossy compression
	 * "01" = image has been subjected to lossy compression.
	 * 
	 * @param value Lossy Image Compression Type. Not required <code>null</code> or empty string
	 */
	public void setLossyImageCompression(String value) {
		// Type 3: an empty value is not written at all, unlike the Type 2 setters, which store it.
		if (!ModuleUtils.isEmpty(value)) {
			if (!lossyImageCompression.contains(value)) {
				throw new IODException("Bad Image Lossy Image Compression: available options=" + lossyImageCompression + BUT_VALUE + value + "'");
			}
			setLossyImageCompressionTag(value);
		}
	}
	
	/**
	 * Set Lossy Image Compression value
	 * @param value Lossy Image Compression
	 */
	public void setLossyImageCompressionTag(String value) {
		getTags().setString(Tag.LossyImageCompression, VR.CS, value);
	}
	
	/**
	 * (0008,0008) Type 3<br/>
	 * Image Type<br/>
	 * Image identification characteristics
	 * 
	 * @return Image Type
	 */
	public String [] getImageType() {
		return getTags().getStringItems(Tag.ImageType);
	}
	
	/**
	 * (0008,0008) VR=CS, VM=2, Type 3<br/>
	 * Image Type<br/>
	 * Image identification characteristics<br/>
	 * Ex: ORIGINAL\PRIMARY\AXIAL, ORIGINAL\PRIMARY\OTHER\T1 MAP, ORIGINAL\PRIMARY\SCREENSAVE, DERIVED\SECONDARY\SECONDARY, DERIVED\SECONDARY\REFORMATTED
	 * 
	 * @param imagePixelDataCharacteristics Image pixel Data Characteristics VM=1, Ex: ORIGINAL or DERIVED. Not required <code>null</code> or empty string
	 * @param imagePatientExaminationCharacteristics Image Patient Examination Characteristics VM=1-n, Ex: PRIMARY or SECONDARY. Not required <code>null</code> or empty string
	 * @param imageModalitySpecificCharacteristics Image Modality-Specific Characteristics VM=1-n. VR=CS Not required <code>null</code> or empty string
	 * @param imageImplementationSpecificIdentifiers Image Implementation-Specific Identifiers VM=1-n. VR=CS Not required <code>null</code> or empty string
	 */
	public void setImageType(String imagePixelDataCharacteristics, String imagePatientExaminationCharacteristics, 
			String imageModalitySpecificCharacteristics, String imageImplementationSpecificIdentifiers) {
		boolean modalitySpecificEmpty = ModuleUtils.isEmpty(imageModalitySpecificCharacteristics);
		boolean implementationSpecificEmpty = ModuleUtils.isEmpty(imageImplementationSpecificIdentifiers);
		
		// Once any of the four parts is given, the first two must match their lists. For example,
		// ("", "", "AXIAL", "") throws on the empty pixel data part. Only the last two parts may
		// be empty.
		if (!ModuleUtils.isEmpty(imagePixelDataCharacteristics) || !ModuleUtils.isEmpty(imagePatientExaminationCharacteristics)
				|| !modalitySpecificEmpty || !implementationSpecificEmpty) {
			validatePixelDataCharacteristics(imagePixelDataCharacteristics);
			validateImagePatientExaminationCharacteristics(imagePatientExaminationCharacteristics);
			if (!modalitySpecificEmpty && !VRs.validVrCS(imageModalitySpecificCharacteristics)) {
				throw new IODException("Bad Image Type: vr=CS with value='" + imageModalitySpecificCharacteristics + "'");
			}
			
			if (!implementationSpecificEmpty && !VRs.validVrCS(imageImplementationSpecificIdentifiers)) {
				throw new IODException("Bad Image Type: vr=CS with value='" + imageImplementationSpecificIdentifiers + "'");
			}
			
			// Always four slots. Empty or null parts are passed through as given.
			String[] items = new String[4];
			items[0] = imagePixelDataCharacteristics;
			items[1] = imagePatientExaminationCharacteristics;
			items[2] = imageModalitySpecificCharacteristics;
			items[3] = imageImplementationSpecificIdentifiers;
			setImageTypeTag(items);
		}
	}

	/**
	 * None of these lists holds null, so contains(null) is false and null is rejected along with
	 * unlisted text.
	 */
	private static void validatePixelDataCharacteristics(String value) {
		if (!pixelDataCharacteristics.contains(value)) {
			throw new IODException("Bad Image Type Pixel Data Characteristics: available options=" + pixelDataCharacteristics + BUT_VALUE + value + "'");
		}
	}

	private static void validateImagePatientExaminationCharacteristics(String value) {
		if (!patientExaminationCharacteristics.contains(value)) {
			throw new IODException("Bad Image Type Patient Examination Characteristics: available options=" + patientExaminationCharacteristics + BUT_VALUE + value + "'");
		}
	}
	
	/**
	 * Set Image Type tag for all values accordingly
	 * @param value Image Type
	 */
	public void setImageTypeTag(String[] value) {
		getTags().setString(Tag.ImageType, VR.CS, value);
	}
	
	/**
	 * Set Image Type tag with single value
	 * @param value Image Type
	 */
	public void setImageTypeTag(String value) {
		getTags().setString(Tag.ImageType, VR.CS, value);
	}
	
	/**
	 * (0008,0022) Type 3<br/>
	 * Acquisition Date
	 * 
	 * @return Acquisition Date
	 */
	public String getAcquisitionDate() {
		return getTags().getString(Tag.AcquisitionDate, "");
	}
	
	/**
	 * (0008,0022) VR=DA, VM=1, Type 3<br/>
	 * Acquisition Date
	 * 
	 * @param value Acquisition Date in format YYYYMMDD. Not required <code>null</code> or empty string
	 */
	public void setAcquisitionDate(String value) {
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrDA(value)) {
				throw new IODException("Bad Image Acquisition Date: vr=DA with value='" + value + "'");
			}
			setAcquisitionDateTag(value);
		}
	}
	
	/**
	 * Set Acquisition Date value
	 * @param value Acquisition Date
	 */
	public void setAcquisitionDateTag(String value) {
		getTags().setString(Tag.AcquisitionDate, VR.DA, value);
	}

	/**
	 * (0008,0032) Type 3<br/>
	 * Acquisition Time
	 * 
	 * @return Acquisition Time
	 */
	public String getAcquisitionTime() {
		return getTags().getString(Tag.AcquisitionTime, "");
	}
	
	/**
	 * (0008,0032) VR=TM, VM=1, Type 3<br/>
	 * Acquisition Time
	 * 
	 * @param value Acquisition Time in format HHMMSS. Not required <code>null</code> or empty string
	 */
	public void setAcquisitionTime(String value) {
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrTM(value)) {
				throw new IODException("Bad Image Acquisition Time: vr=TM with value='" + value + "'");
			}
			setAcquisitionTimeTag(value);
		}
	}
	
	/**
	 * Set Acquisition Time value
	 * @param value Acquisition Time
	 */
	public void setAcquisitionTimeTag(String value) {
		getTags().setString(Tag.AcquisitionTime, VR.TM, value);
	}
	
	/**
	 * Re-runs every setter on the value already stored, so built and loaded data pass the same
	 * checks. Type 2 getters default to "", so an absent Instance Number or Content Date comes
	 * back present and empty. Type 3 setters skip "", so absent Type 3 tags stay absent.
	 */
	@Override
	public void validate() {
		BaseAttributes tags = getTags();
		if (ModuleUtils.isEmpty(tags)) {
			return;
		}

		setInstanceNumber(getInstanceNumber());

		// Patient Orientation is only rechecked when it holds exactly two items. Any other count
		// is left as stored.
		String[] itemList = getPatientOrientation();
		if (itemList != null && itemList.length == 2) {
			setPatientOrientation(itemList[0], itemList[1]);
		}
		setContentDate(getContentDate());
		setContentTime(getContentTime());
		setAcquisitionDate(getAcquisitionDate());
		setAcquisitionTime(getAcquisitionTime());
		setLossyImageCompression(getLossyImageCompression());

		// Image Type is checked through its first four items, and the stored value is then
		// written back as it was, so ORIGINAL\PRIMARY\AXIAL keeps three items and items past the
		// fourth stay. A one-item value reaches the second-part check as "", which that list never
		// contains, so it throws.
		itemList = getImageType();
		if (itemList != null) {
			if (itemList.length == 1) {
				setImageType(itemList[0], "", "", "");
			}
			if (itemList.length == 2) {
				setImageType(itemList[0], itemList[1], "", "");
			}
			if (itemList.length == 3) {
				setImageType(itemList[0], itemList[1], itemList[2], "");
			}
			if (itemList.length >= 4) {
				setImageType(itemList[0], itemList[1], itemList[2], itemList[3]);
			}
			if (itemList.length > 0) {
				setImageTypeTag(itemList);
			}
		}
	}
	
	/**
	 * Patient Orientation may be absent only when Image Position (Patient) or Image Orientation
	 * (Patient) exists in allTags. All checks run before updateWithModuleTags, so nothing is
	 * merged when one throws.
	 */
	@Override
	public void validate(BaseAttributes allTags) {
		if (valueIsEmptyBoth(allTags, Tag.InstanceNumber)){
			setInstanceNumber("");
		}

		if (!tagExist(allTags, Tag.PatientOrientation)){
			// allow absent only if one of these is present
			if (tagExist(allTags, Tag.ImagePositionPatient)
			|| tagExist(allTags, Tag.ImageOrientationPatient)){
					// nothing to do with this one
			} else {
				throw new IODException("Missing Image Patient Orientation or Image Orientation and Image Position");
			}
		} else {
			String [] orientation = getPatientOrientation();
			// The module's own value wins. The whole attribute set is read only when the module
			// holds no items. An empty result skips the code check.
			if (orientation.length == 0 && !ModuleUtils.isEmpty(allTags)) {
				orientation = allTags.getStringItems(Tag.PatientOrientation);
			}
			if (orientation.length > 0) {
				validate(allTags, orientation);
			}
		}
		updateWithModuleTags(allTags);
	}

	/**
	 * AnatomicalOrientationType picks the code list. Empty or BIPED uses the six biped letters,
	 * QUADRUPED uses the quadruped codes, and any other type skips the check.
	 */
	private static void validate(BaseAttributes allTags, String[] orientation) {
		String anatomicOrientation = "";
		if (!ModuleUtils.isEmpty(allTags)) {
			anatomicOrientation = allTags.getString(Tag.AnatomicalOrientationType, "");
		}

		if (ModuleUtils.isEmpty(anatomicOrientation) || "BIPED".equals(anatomicOrientation)) {
			if (!ModuleUtils.arrayContainsValuesFromList(orientation, anatomicOrientationEmptyOrBIPED)) {
				throw new IODException("Bad Image Patient Orientation: available chars=" + anatomicOrientationEmptyOrBIPED + BUT_VALUE + Arrays.asList(orientation) + "'");
			}
		} else if ("QUADRUPED".equals(anatomicOrientation)) {
			if (!ModuleUtils.arrayContainsValuesFromList(orientation, anatomicOrientationQUADRUPED)) {
				throw new IODException("Bad Image Patient Orientation: available chars=" + anatomicOrientationQUADRUPED + BUT_VALUE + Arrays.asList(orientation) + "'");
			}
		}
	}
	
	/**
	 * Removes only this module's eight tags and leaves all other attributes in the set.
	 */
	@Override
	public void clear() {
		BaseAttributes tags = getTags();
		if (!ModuleUtils.isEmpty(tags)) {
			tags.remove(Tag.InstanceNumber);
			tags.remove(Tag.PatientOrientation);
			tags.remove(Tag.ContentDate);
			tags.remove(Tag.ContentTime);
			tags.remove(Tag.LossyImageCompression);
			tags.remove(Tag.ImageType);
			tags.remove(Tag.AcquisitionDate);
			tags.remove(Tag.AcquisitionTime);
		}
	}
	
	/**
	 * Only the Type 3 tags are pruned when empty, because Type 2 tags must stay present even
	 * without a value. This applies to the module's tags and, when given, to allTags.
	 */
	@Override
	public void clearEmptyTags(Attributes allTags) {
		ModuleUtils.clearEmptyTags(getTags(), Tag.LossyImageCompression, Tag.AcquisitionDate, Tag.AcquisitionTime);
		if (allTags != null) {
			ModuleUtils.clearEmptyTags(allTags, Tag.LossyImageCompression, Tag.AcquisitionDate, Tag.AcquisitionTime);
		}
	}
}
