package com.ellerel.dicom.module;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Equipment attributes. Manufacturer is type 2 and may be empty; every other attribute here is
 * type 3 and is skipped when empty.
 */
public class GeneralEquipmentModule extends BaseModule {

	private static final String NAME = "General Equipment";

	public GeneralEquipmentModule() {
		super(NAME);
	}

	public GeneralEquipmentModule(BaseAttributes tags) {
		super(NAME, tags);
	}

	/////////////////////////////
	// ... 00080070 Manufacturer (2)
	/** get value Manufacturer = vr=LO, required, default="" */
	public String getManufacturer() {
		return getTags().getString(Tag.Manufacturer, "");
	}

	/** set Manufacturer = vr=LO, validation available */
	public void setManufacturer(String value) {
		// An empty Manufacturer is accepted and written, keeping the type 2 tag present. Only a
		// non-empty invalid value throws.
		if (!ModuleUtils.isEmpty(value) && !VRs.validVrLO(value)) {
			throw new IODException(
					"Bad General Equipment Manufacturer: vr=LO with value='" + value + "'");
		}
		setManufacturerTag(value);
	}

	/** set without validation */
	public void setManufacturerTag(String value) {
		getTags().setString(Tag.Manufacturer, VR.LO, value);
	}
	/////////////////////////////

	// ... 00080080 Institution Name (3)
	/** get value Institution Name = vr=LO, default="" */
	public String getInstitutionName() {
		return getTags().getString(Tag.InstitutionName, "");
	}

	/** set Institution Name = vr=LO, validation available */
	public void setInstitutionName(String value) {
		// An empty value is ignored and leaves any stored value unchanged; the same holds for the
		// type 3 setters below.
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrLO(value)) {
				throw new IODException(
						"Bad General Equipment Institution Name: vr=LO with value='" + value + "'");
			}
			setInstitutionNameTag(value);
		}
	}

	/** set without validation */
	public void setInstitutionNameTag(String value) {
		getTags().setString(Tag.InstitutionName, VR.LO, value);
	}

	/////////////////////////////
	// ... 00080081 Institution Address (3)
	/** get value Institution Address = vr=ST, default="" */
	public String getInstitutionAddress() {
		return getTags().getString(Tag.InstitutionAddress, "");
	}

	/** set value Institution Address = vr=ST, validation available */
	public void setInstitutionAddress(String value) {
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrST(value)) {
				throw new IODException(
						"Bad General Equipment Institution Address: vr=ST with value='" + value + "'");
			}
			setInstitutionAddressTag(value);
		}
	}

	/** set without validation */
	public void setInstitutionAddressTag(String value) {
		getTags().setString(Tag.InstitutionAddress, VR.ST, value);
	}

	/////////////////////////////
	// ... 00081010 Station Name (3)
	/** get value Station Name = vr=SH, default="" */
	public String getStationName() {
		return getTags().getString(Tag.StationName, "");
	}

	/** set Station Name = vr=SH, validation available */
	public void setStationName(String value) {
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrSH(value)) {
				throw new IODException(
						"Bad General Equipment Station Name: vr=SH with value='" + value + "'");
			}
			setStationNameTag(value);
		}
	}

	/** set without validation */
	public void setStationNameTag(String value) {
		getTags().setString(Tag.StationName, VR.SH, value);
	}

	/////////////////////////////
	// ... 00181020 Software Versions (3)
	/** get value Software Versions = vr=LO, default="" */
	public String getSoftwareVersions() {
		return getTags().getString(Tag.SoftwareVersions, "");
	}

	/** set Software Versions = vr=LO, validation available */
	public void setSoftwareVersions(String value) {
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrLO(value)) {
				throw new IODException(
						"Bad General Equipment Software Versions: vr=LO with value='" + value + "'");
			}
			setSoftwareVersionsTag(value);
		}
	}

	/** set without validation */
	public void setSoftwareVersionsTag(String value) {
		getTags().setString(Tag.SoftwareVersions, VR.LO, value);
	}

	/////////////////////////////
	// ... 00081090 Manufacturer's Model Name (3)
	/** get value Manufacturer's Model Name = vr=LO, default="" */
	public String getManufacturerModelName() {
		return getTags().getString(Tag.ManufacturerModelName, "");
	}

	/** set Manufacturer's Model Name = vr=LO, validation available */
	public void setManufacturerModelName(String value) {
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrLO(value)) {
				throw new IODException(
						"Bad General Equipment Manufacturer Model Name: vr=LO with value='" + value
								+ "'");
			}
			setManufacturerModelNameTag(value);
		}
	}

	/** set without validation */
	public void setManufacturerModelNameTag(String value) {
		getTags().setString(Tag.ManufacturerModelName, VR.LO, value);
	}

	/////////////////////////////
	// ... 00181000 Device Serial Number (3)
	/** get value Device Serial Number = vr=LO, default="" */
	public String getDeviceSerialNumber() {
		return getTags().getString(Tag.DeviceSerialNumber, "");
	}

	/** set Device Serial Number = vr=LO, validation available */
	public void setDeviceSerialNumber(String value) {
		if (!ModuleUtils.isEmpty(value)) {
			if (!VRs.validVrLO(value)) {
				throw new IODException(
						"Bad General Equipment Device Serial Number: vr=LO with value='" + value
								+ "'");
			}
			setDeviceSerialNumberTag(value);
		}
	}

	/** set without validation */
	public void setDeviceSerialNumberTag(String value) {
		getTags().setString(Tag.DeviceSerialNumber, VR.LO, value);
	}

	////////////////////////////////
	@Override
	public void validate() {
		// Writes each stored value back through its validating setter, so the first bad value
		// throws IODException.
		if (ModuleUtils.isEmpty(getTags()))
			return;

		// ... 00080070 Manufacturer (2)
		setManufacturer(getManufacturer());

		// ... 00080080 Institution Name (3)
		setInstitutionName(getInstitutionName());

		// ... 00080081 Institution Address (3)
		setInstitutionAddress(getInstitutionAddress());

		// ... 00081010 Station Name (3)
		setStationName(getStationName());

		// ... 00181020 Software Versions (3)
		setSoftwareVersions(getSoftwareVersions());

		// ... 00081090 Manufacturer's Model Name (3)
		setManufacturerModelName(getManufacturerModelName());

		// ... 00181000 Device Serial Number (3)
		setDeviceSerialNumber(getDeviceSerialNumber());

	}

	/** Validate tags in module from all dicom tags source */
	@Override
	public void validate(BaseAttributes tags) {
		// ... 00080070 Manufacturer (2)
		if (valueIsEmptyBoth(tags, Tag.Manufacturer)) {
			// When Manufacturer is blank in both sets, an empty value is written, so the tag
			// exists before the merge below.
			setManufacturer("");
		}

		// Runs only if validation did not throw.
		updateWithModuleTags(tags);
	}

	@Override
	public void clear() {
		// Removes only this module's attributes and leaves the rest of the shared set in place.
		BaseAttributes tags = getTags();
		if (ModuleUtils.isEmpty(tags))
			return;

		tags.remove(Tag.Manufacturer);
		tags.remove(Tag.InstitutionName);
		tags.remove(Tag.InstitutionAddress);
		tags.remove(Tag.StationName);
		tags.remove(Tag.SoftwareVersions);
		tags.remove(Tag.ManufacturerModelName);
		tags.remove(Tag.DeviceSerialNumber);
	}

	@Override
	public void clearEmptyTags(Attributes tags) {
		// Manufacturer is left out, so an empty type 2 value survives pruning.
		ModuleUtils.clearEmptyTags(getTags(), Tag.InstitutionName, Tag.InstitutionAddress,
				Tag.StationName, Tag.SoftwareVersions, Tag.ManufacturerModelName,
				Tag.DeviceSerialNumber);
		// The same type 3 pruning is applied to the whole-object set when one is given.
		if (tags != null)
			ModuleUtils.clearEmptyTags(tags, Tag.InstitutionName, Tag.InstitutionAddress,
					Tag.StationName, Tag.SoftwareVersions, Tag.ManufacturerModelName,
					Tag.DeviceSerialNumber); 
	}
}
