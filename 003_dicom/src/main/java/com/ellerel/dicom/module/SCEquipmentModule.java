/*
 * Manages the secondary capture equipment attributes of a DICOM dataset through BaseModule's tag
 * set: conversion type, device manufacturer, the manufacturer's model name and the acquired video
 * format. Checked setters validate against a fixed option list or a VR check, throw IODException
 * on failure, and then delegate to unchecked *Tag setters. Conversion type is treated as required.
 * Unlike the other setters, its checked setter does not skip empty input, so both validate() and
 * validate(BaseAttributes) fail when it is missing.
 */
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

public class SCEquipmentModule extends BaseModule {
	
	/**
	 * Read-only list of the eight accepted conversion type codes. Matching is exact and
	 * case-sensitive, so "wsd" is rejected.
	 */
	public static final List<String> conversionTypeOptions = 
    		Collections.unmodifiableList(Arrays.asList(
    		"DV", "DI", "DF", "WSD", "SD", "SI", "DRW", "SYN"));
		
	private final static String NAME = "SC Equipment";

	// (0018,1018) Secondary Capture Device Manufacturer's Model Name
	private final static int SC_DEVICE_MODEL_NAME = 0x00181018;

    public SCEquipmentModule() {
        super(NAME);
    }
    public SCEquipmentModule(BaseAttributes attrs) {
        super(NAME, attrs);
    }

    public String getConversionType() {
        return  getTags().getString(Tag.ConversionType, "");
    }

    /**
     * There is no empty check, so both "" and null fail List.contains and throw; this is what
     * makes the attribute mandatory in validate().
     */
    public void setConversionType(String convType) {
		if(!conversionTypeOptions.contains(convType)) {
			throw new IODException("Bad SC Equipment Conversion Type: "+
					"available options=" + conversionTypeOptions + ", but value='" + convType + "'");
		}
        setConversionTypeTag(convType);
    }

    public void setConversionTypeTag(String convType) {
        getTags().setString(Tag.ConversionType, VR.CS, convType);
    }    
    
    public String getSecondaryCaptureDeviceManufacturer() {
        return  getTags().getString(Tag.SecondaryCaptureDeviceManufacturer, "");
    }

    public void setSecondaryCaptureDeviceManufacturer(String manufacturer) {
    	if(!ModuleUtils.isEmpty(manufacturer)) {
    		if(!VRs.validVrLO(manufacturer)) {
    			throw new IODException("Bad SC Equipment Secondary Capture Device Manufacturer: "+
    					"vr=LO with value='" + manufacturer + "'");
        	}
            setSecondaryCaptureDeviceManufacturerTag(manufacturer);
    	}
    }
    
    public void setSecondaryCaptureDeviceManufacturerTag(String manufacturer) {
        getTags().setString(Tag.SecondaryCaptureDeviceManufacturer, VR.LO, manufacturer);
    }    
    
    public String getSecondaryCaptureDeviceManufacturersModelName() {
        return  getTags().getString(SC_DEVICE_MODEL_NAME, "");
    }

    public void setSecondaryCaptureDeviceManufacturersModelName(String model) {
    	if(!ModuleUtils.isEmpty(model)) {
    		if(!VRs.validVrLO(model)) {
    			throw new IODException("Bad SC Equipment Secondary Capture Device Manufacturer Model Name: "+
    					"vr=LO with value='" + model + "'");
        	}
            setSecondaryCaptureDeviceManufacturersModelNameTag(model);
    	}
    }
    
    public void setSecondaryCaptureDeviceManufacturersModelNameTag(String model) {
        getTags().setString(SC_DEVICE_MODEL_NAME, VR.LO, model);
    }
    
    public String getVideoImageFormatAcquired() {
        return  getTags().getString(Tag.VideoImageFormatAcquired, "");
    }

    public void setVideoImageFormatAcquired(String format) {
    	if(!ModuleUtils.isEmpty(format)) {
    		if(!VRs.validVrSH(format)) {
    			throw new IODException("Bad SC Equipment Video Image Format Acquired: "+
    					"vr=SH with value='" + format + "'");
        	}
            setVideoImageFormatAcquiredTag(format);
    	}
    }
    
    public void setVideoImageFormatAcquiredTag(String format) {
        getTags().setString(Tag.VideoImageFormatAcquired, VR.SH, format);
    }    
    
    /**
     * Conversion type is checked first and without condition, so a module that has tags but no
     * conversion type throws before the other three attributes are looked at.
     */
    public void validate() {
    	if(ModuleUtils.isEmpty(getTags()))
    		return;
    	
    	setConversionType( getConversionType() );
    	setSecondaryCaptureDeviceManufacturer( getSecondaryCaptureDeviceManufacturer() );
    	setSecondaryCaptureDeviceManufacturersModelName( getSecondaryCaptureDeviceManufacturersModelName() );
    	setVideoImageFormatAcquired( getVideoImageFormatAcquired() );
    }

    /**
     * When valueIsEmptyBoth reports the conversion type empty, the empty string is passed on
     * purpose: it is not among the options, so setConversionType throws before
     * updateWithModuleTags runs.
     */
    public void validate(BaseAttributes allTags) {
    	if(valueIsEmptyBoth(allTags, Tag.ConversionType)) {
    		setConversionType("");//invalid value exception
    	}
    	
    	updateWithModuleTags(allTags);
    }    
    
    /**
     * Removes all four managed attributes, including the model name stored under its raw tag
     * number.
     */
    public void clear() {
    	BaseAttributes tags = getTags();
    	
    	if (!ModuleUtils.isEmpty(tags)) {
    		tags.remove(Tag.ConversionType);
    		tags.remove(Tag.SecondaryCaptureDeviceManufacturer);
    		tags.remove(SC_DEVICE_MODEL_NAME);
    		tags.remove(Tag.VideoImageFormatAcquired);
    	}
    }
    
    /**
     * Conversion type is left out of the pruning list, so an empty conversion type is kept rather
     * than removed.
     */
    public void clearEmptyTags(Attributes allTags) {
    	ModuleUtils.clearEmptyTags(getTags(), Tag.SecondaryCaptureDeviceManufacturer, SC_DEVICE_MODEL_NAME, Tag.VideoImageFormatAcquired);
    	if(allTags != null) {
        	ModuleUtils.clearEmptyTags(allTags, Tag.SecondaryCaptureDeviceManufacturer, SC_DEVICE_MODEL_NAME, Tag.VideoImageFormatAcquired);
    	}
    }
}
