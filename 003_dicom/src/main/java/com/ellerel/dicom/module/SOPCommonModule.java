/*
 * Manages the SOP common attributes of a DICOM dataset through BaseModule's tag set: SOP class and
 * instance UIDs, specific character set, instance creation date and time, and the transfer syntax
 * and implementation identifiers. Character sets are checked against a fixed table of codes, while
 * UIDs, dates, times and the version name are checked through VRs; every failure throws
 * IODException. The UID and version name setters check every input, including empty ones, while
 * the date and time setters skip empty input. validate() re-checks stored values.
 * validate(BaseAttributes) passes "" to the setters of the three required UIDs when
 * valueIsEmptyBoth reports them missing, and checks the implementation fields only when they are
 * present.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class SOPCommonModule extends BaseModule {

    /**
     * Insertion-ordered table mapping each character set code to a readable description, filled
     * once in the static block below. Several codes share a description, as the single-byte and
     * ISO 2022 forms of each alphabet do.
     */
    private static final Map<String, String> charsets = new  LinkedHashMap<String, String>();
    private static final String JAPANESE = "Japanese";
    public static final String DEFAULT_REPERTOIRE = "Default repertoire";
    /**
     * Read-only views over charsets. Because the backing map is a LinkedHashMap, CHARSET_OPTIONS
     * iterates in insertion order, which is the order printed in setSpecificCharacterSet's error
     * message.
     */
    public static final Map<String, String> CHARSET;
    public static final Set<String> CHARSET_OPTIONS;
    static {
        // The empty code is a valid key, so setSpecificCharacterSet accepts "", and the string
        // setter then removes the tag instead of storing it.
        charsets.put("", DEFAULT_REPERTOIRE);
        charsets.put("ISO_IR 100", "Latin alphabet No. 1");
        charsets.put("ISO_IR 101", "Latin alphabet No. 2");
        charsets.put("ISO_IR 109", "Latin alphabet No. 3"); 
        charsets.put("ISO_IR 110", "Latin alphabet No. 4");
        charsets.put("ISO_IR 148", "Latin alphabet No. 5");
        charsets.put("ISO_IR 144", "Cyrillic");
        charsets.put("ISO_IR 127", "Arabic");
        charsets.put("ISO_IR 126", "Greek");
        charsets.put("ISO_IR 138", "Hebrew");
        charsets.put("ISO_IR 13", JAPANESE);
        charsets.put("ISO_IR 166", "Thai");
        charsets.put("ISO 2022 IR 6", DEFAULT_REPERTOIRE);
        charsets.put("ISO 2022 IR 100", "Latin alphabet No. 1");
        charsets.put("ISO 2022 IR 101", "Latin alphabet No. 2");
        charsets.put("ISO 2022 IR 109", "Latin alphabet No. 3");
        charsets.put("ISO 2022 IR 110", "Latin alphabet No. 4");
        charsets.put("ISO 2022 IR 148", "Latin alphabet No. 5");
        charsets.put("ISO 2022 IR 144", "Cyrillic");
        charsets.put("ISO 2022 IR 127", "Arabic");
        charsets.put("ISO 2022 IR 126", "Greek");
        charsets.put("ISO 2022 IR 138", "Hebrew");
        charsets.put("ISO 2022 IR 13", JAPANESE);
        charsets.put("ISO 2022 IR 166", "Thai");
        charsets.put("ISO 2022 IR 87", JAPANESE);
        charsets.put("ISO 2022 IR 159", JAPANESE);
        charsets.put("ISO 2022 IR 149", "Korean");
        charsets.put("ISO 2022 IR 58", "Simplified Chinese");
        charsets.put("GB18030", "GB18030");
        charsets.put("ISO_IR 192", "Unicode in UTF-8");
        CHARSET = Collections.unmodifiableMap(charsets);
        CHARSET_OPTIONS = Collections.unmodifiableSet(charsets.keySet());
    }
    
    private final static String NAME = "SOP Common";
    public SOPCommonModule() {
        super(NAME);
    }
    public SOPCommonModule(BaseAttributes attrs) {
        super(NAME, attrs);
    }
    
    public String getSOPClassUID() {
        return  getTags().getString(Tag.SOPClassUID, "");
    }

    /**
     * Unlike the date and time setters, this setter has no empty check, so validate() hands even
     * an absent UID, read as "", to validVrUI.
     */
    public void setSOPClassUID(String uid) {
    	if(!VRs.validVrUI(uid)) {
			throw new IODException("Bad Common SOP Class UID: vr=UI with value='" + uid + "'");
		}
        setSOPClassUIDTag(uid);
    }
    
    public void setSOPClassUIDTag(String uid) {
    	getTags().setString(Tag.SOPClassUID, VR.UI, uid);    	
    }

    public String getSOPInstanceUID() {
        return  getTags().getString(Tag.SOPInstanceUID, "");
    }

    /**
     * Uses VRs.validVrUIDStudy rather than validVrUI, so instance UIDs are held to a different
     * check than the other UIDs in this module.
     */
    public void setSOPInstanceUID(String uid) {
    	if(!VRs.validVrUIDStudy(uid)) {
    		throw new IODException("Bad Common SOP Instance UID: vr=UI with value='" + uid + "'");
    	}    	
        setSOPInstanceUIDTag(uid);
    }
    
    public void setSOPInstanceUIDTag(String uid) {
    	getTags().setString(Tag.SOPInstanceUID, VR.UI, uid);    	
    }

	// With list of possible values
    public String getSpecificCharacterSet() {
        return  getTags().getString(Tag.SpecificCharacterSet, "");
    }

    /**
     * Membership is tested on the exact string, so a null argument or a code with different
     * spacing or case throws. A multi-valued setting must be checked one value at a time, as
     * validate() does.
     */
    public void setSpecificCharacterSet(String charset) {
    	if(!CHARSET_OPTIONS.contains(charset)) {
    		throw new IODException("Bad Common Specific Character Set: "+
    				"available options=" + CHARSET_OPTIONS + ", but value='" + charset + "'");
    	}
        setSpecificCharactersetString(charset);
    }
    
    /**
     * Writes the code only when it is non-empty; an empty code removes the tag, so an explicit ""
     * never remains stored.
     */
    public void setSpecificCharactersetString(String charset) {
    	if (!ModuleUtils.isEmpty(charset)) {
            getTags().setString(Tag.SpecificCharacterSet, VR.CS, charset);
        } else {
            getTags().remove(Tag.SpecificCharacterSet);
        }
    }
    
    public String getInstanceCreationDate() {
        return  getTags().getString(Tag.InstanceCreationDate, "");
    }

    /**
     * Skips empty input, so the creation date and time are optional here, unlike the UIDs.
     */
    public void setInstanceCreationDate(String date) {
    	if(!ModuleUtils.isEmpty(date)) {
    		if(!VRs.validVrDA(date)) {
    			throw new IODException("Bad Common Instance Creation Date: vr=DA with value='" + date + "'");
    		}    		
	        setInstanceCreationDateTag(date);
    	}
    }
    
    public void setInstanceCreationDateTag(String date) {
    	getTags().setString(Tag.InstanceCreationDate, VR.DA, date);	
    }

    public String getInstanceCreationTime() {
        return  getTags().getString(Tag.InstanceCreationTime, "");
    }

    public void setInstanceCreationTime(String time) {
    	if(!ModuleUtils.isEmpty(time)) {
    		if(!VRs.validVrTM(time)) {
    			throw new IODException("Bad Common Instance Creation Time: vr=TM with value='" + time + "'");
    		}  
	        setInstanceCreationTimeTag(time);
    	}
    }
    
    public void setInstanceCreationTimeTag(String time) {
    	getTags().setString(Tag.InstanceCreationTime, VR.TM, time);	
    }

    public String getTransferSyntaxUID() {
        return  getTags().getString(Tag.TransferSyntaxUID, "");
    }

    public void setTransferSyntaxUID(String uid) {
        if(!VRs.validVrUI(uid)) {
        	throw new IODException("Bad Common Transfer Syntax UID: vr=UI with value='" + uid + "'");
        }
        setTransferSyntaxUIDTag(uid);
    }
    
    public void setTransferSyntaxUIDTag(String uid) {
    	getTags().setString(Tag.TransferSyntaxUID, VR.UI, uid);   	
    }

    public String getImplementationClassUID() {
        return  getTags().getString(Tag.ImplementationClassUID, "");
    }

    public void setImplementationClassUID(String uid) {
    	if(!VRs.validVrUI(uid)) {
    		throw new IODException("Bad Common Implementation Class UID: vr=UI with value='" + uid + "'");
    	} 
        setImplementationClassUIDTag(uid);
    }
    
    public void setImplementationClassUIDTag(String uid) {
    	getTags().setString(Tag.ImplementationClassUID, VR.UI, uid);  	
    }
    
    public String getImplementationVersionName() {
        return  getTags().getString(Tag.ImplementationVersionName, "");
    }

    public void setImplementationVersionName(String version) {
    	if(!VRs.validVrSH(version)) {
    		throw new IODException("Bad Common Implementation Version Name: vr=SH with value='" + version + "'");
    	}
    	setImplementationVersionNameTag(version);
    }
    
    public void setImplementationVersionNameTag(String version) {
    	getTags().setString(Tag.ImplementationVersionName, VR.SH, version);   	
    }

    /**
     * Checks run in a fixed order: character set values, then the SOP class, transfer syntax and
     * instance UIDs, then the implementation fields, then the creation date and time. The first
     * failure stops the rest.
     */
    public void validate() {
    	if (ModuleUtils.isEmpty(getTags()))
    		return;
    	
    	// every value of a multi-valued set is checked, and the stored values stay as they are
    	for (String charset : getTags().getStringItems(Tag.SpecificCharacterSet)) {
    		// A throwaway module is used because calling the setter on this module would replace a
    		// multi-valued Specific Character Set with the single value being checked.
    		new SOPCommonModule().setSpecificCharacterSet(charset);
    	}
    	
    	setSOPClassUID(getSOPClassUID());
    	setTransferSyntaxUID(getTransferSyntaxUID());
    	setSOPInstanceUID(getSOPInstanceUID());
   	
    	// Here the implementation fields are checked even when empty, whereas
    	// validate(BaseAttributes) checks them only when a value is stored.
    	setImplementationVersionName( getImplementationVersionName() );
    	setImplementationClassUID( getImplementationClassUID() );
    	
    	setInstanceCreationDate( getInstanceCreationDate() );  
    	setInstanceCreationTime( getInstanceCreationTime() );    	    	    	
    	
    }
    
    /**
     * Each missing required UID is reported by passing "" to its checked setter, before any
     * present values are checked and before updateWithModuleTags runs.
     */
    public void validate(BaseAttributes allTags) {
    	if(valueIsEmptyBoth(allTags, Tag.SOPClassUID)) {
    		setSOPClassUID("");//invalid value exception
    	}
    	if(valueIsEmptyBoth(allTags, Tag.SOPInstanceUID)) {
    		setSOPInstanceUID("");//invalid value exception
    	}
    	if(valueIsEmptyBoth(allTags, Tag.TransferSyntaxUID)) {
    		setTransferSyntaxUID("");//invalid value exception
    	}
    	
    	// Implementation class UID and version name are optional in this path and are checked only
    	// when a value is stored.
    	String classUID = getImplementationClassUID();
		if(!ModuleUtils.isEmpty(classUID)) {
			setImplementationClassUID(classUID);
		}
		String versionName = getImplementationVersionName();
		if(!ModuleUtils.isEmpty(versionName)) {
			setImplementationVersionName(versionName);
		}
		    	
    	updateWithModuleTags(allTags);
    }
    
    /**
     * Removes all eight managed attributes; an empty tag set is left untouched.
     */
    public void clear() {
    	BaseAttributes tags = getTags();
    	
    	if (!ModuleUtils.isEmpty(tags)) {
    		tags.remove(Tag.SOPClassUID);
    		tags.remove(Tag.SOPInstanceUID);
    		tags.remove(Tag.SpecificCharacterSet);
    		tags.remove(Tag.InstanceCreationDate);
    		tags.remove(Tag.InstanceCreationTime);
    		tags.remove(Tag.TransferSyntaxUID);
    		tags.remove(Tag.ImplementationClassUID);
    		tags.remove(Tag.ImplementationVersionName);
    	}
    }
    
    /**
     * Only the creation date and time are pruned when empty; empty UIDs, version name and
     * character set are kept.
     */
    public void clearEmptyTags(Attributes allTags) {
        ModuleUtils.clearEmptyTags(getTags(), Tag.InstanceCreationDate, Tag.InstanceCreationTime);
        if(allTags != null) {
        	ModuleUtils.clearEmptyTags(allTags, Tag.InstanceCreationDate, Tag.InstanceCreationTime);
        }
    }
}
