/*
 * Wraps the patient-study attributes of a DICOM dataset, held in BaseModule's tag set, with one
 * getter and two setters per attribute. Each getter reads its tag as a string and falls back to ""
 * when the tag is absent. Each checked setter skips empty input and checks the rest against its
 * value representation through VRs, throwing IODException on failure. It then delegates to the
 * unchecked *Tag setter, which writes the value. validate() replays every stored value through its
 * checked setter, clear() removes the ten attributes, and clearEmptyTags prunes empty ones from
 * the module and, when given, from a full dataset.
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

public class PatientStudyModule extends BaseModule {
	
	/**
	 * Accepted pregnancy status codes as four-digit strings. setPatientPregnancyStatus pads its
	 * input before comparing, so "2" and "0002" both match. The list is read-only, so add() or
	 * remove() throw UnsupportedOperationException.
	 */
	public static final List<String> pregnancyStatusOptions =
	    	Collections.unmodifiableList(Arrays.asList("0001", "0002", "0003", "0004"));
	
	private final static String NAME = "Patient Study";
    public PatientStudyModule() {
        super(NAME);
    }
    public PatientStudyModule(BaseAttributes attrs) {
        super(NAME, attrs);
    }

    /**
     * Returns "" rather than null when the tag is absent, which lets validate() feed the result
     * straight into setPatientAge, whose empty check then skips it.
     */
    public String getPatientAge() {
        return  getTags().getString(Tag.PatientAge, "");
    }

    /**
     * Input that ModuleUtils.isEmpty reports as empty is ignored and leaves any stored age in
     * place; use clear() or setPatientAgeTag to remove or overwrite a value without checks. Any
     * other value must pass the AS (age string) check before it is written.
     */
    public void setPatientAge(String age) {
    	if(!ModuleUtils.isEmpty(age)) {
    		if(!VRs.validVrAS(age)) {
    			throw new IODException("Bad Patient Age: vr=AS with value='" + age + "'");
    		}
	        setPatientAgeTag(age);
    	}
    }
    
    /**
     * Writes without any validation, so a caller that bypasses setPatientAge can store a value
     * that validate() will later reject.
     */
    public void setPatientAgeTag(String age) {
    	getTags().setString(Tag.PatientAge, VR.AS, age);
    }
    
    public String getPatientSize() {
        return  getTags().getString(Tag.PatientSize, "");
    }

    /**
     * Follows the same skip, check and write sequence as setPatientAge, but with the
     * decimal-string (DS) check, which weight shares.
     */
    public void setPatientSize(String size) {
    	if(!ModuleUtils.isEmpty(size)) {
    		if(!VRs.validVrDS(size)) {
    			throw new IODException("Bad Patient Size: vr=DS with value='" + size + "'");
    		}
	        setPatientSizeTag(size);
    	}
    }
    
    public void setPatientSizeTag(String size) {
    	getTags().setString(Tag.PatientSize, VR.DS, size);
    }
    
    public String getPatientWeight() {
        return  getTags().getString(Tag.PatientWeight, "");
    }

    public void setPatientWeight(String weight) {
    	if(!ModuleUtils.isEmpty(weight)) {
    		if(!VRs.validVrDS(weight)) {
    			throw new IODException("Bad Patient Weight: vr=DS with value='" + weight + "'");
    		}    		
	        setPatientWeightTag(weight);
    	}
    }
    
    public void setPatientWeightTag(String weight) {
        getTags().setString(Tag.PatientWeight, VR.DS, weight);
    }

    public String getPatientMedicalAlerts() {
        return  getTags().getString(Tag.MedicalAlerts, "");
    }

    /**
     * Medical alerts, allergies, patient state, admission ID and admitting diagnoses all use the
     * long-string (LO) check; additional patient history uses LT instead.
     */
    public void setPatientMedicalAlerts(String alerts) {
    	if(!ModuleUtils.isEmpty(alerts)) {
    		if(!VRs.validVrLO(alerts)) {
    			throw new IODException("Bad Patient Medical Alerts: vr=LO with value='" + alerts + "'");
    		}      
	        setPatientMedicalAlertsTag(alerts);
    	}
    }
    
    public void setPatientMedicalAlertsTag(String alerts) {
    	getTags().setString(Tag.MedicalAlerts, VR.LO, alerts);
    }

    public String getPatientAllergies() {
        return  getTags().getString(Tag.Allergies, "");
    }

    public void setPatientAllergies(String allergies) {
    	if(!ModuleUtils.isEmpty(allergies)) {
    		if(!VRs.validVrLO(allergies)) {
    			throw new IODException("Bad Patient Allergies: vr=LO with value='" + allergies + "'");
    		}        
	        setPatientAllergiesTag(allergies);
    	}
    }
    
    public void setPatientAllergiesTag(String allergies) {
    	getTags().setString(Tag.Allergies, VR.LO, allergies);
    }

    /**
     * Pads short stored values before returning them, so a dataset holding "3" reads back as
     * "0003".
     */
    public String getPatientPregnancyStatus() {
        return  fixPatientPregnancyStatus(getTags().getString(Tag.PregnancyStatus, ""));
    }
    
    /**
     * Left-pads with zeros to four characters: "12" becomes "0012" after two inserts at index 0.
     * Empty values and values of four or more characters come back unchanged, so "00001" is not
     * trimmed and will then fail the option check.
     */
    public String fixPatientPregnancyStatus(String value) {
    	if(!ModuleUtils.isEmpty(value) && value.length() < 4) {
	    	StringBuilder sb = new StringBuilder(value);
	    	while(sb.length() < 4) {
	    		sb.insert(0,"0");
	    	}
	    	value = sb.toString();
    	}
    	
    	return value;
    }

    /**
     * Pads first, then checks membership: "4" is stored as "0004", while "5" becomes "0005" and
     * throws, with the message listing the accepted options.
     */
    public void setPatientPregnancyStatus(String status) {
    	if(!ModuleUtils.isEmpty(status)) {
    		status = fixPatientPregnancyStatus(status);
    		if(!pregnancyStatusOptions.contains(status)) {
    			throw new IODException("Bad Patient Pregnancy Status: "+
    					"available options=" + pregnancyStatusOptions + ", but value='" + status + "'");
    		}   		
	        setPatientPregnancyStatusTag(status);
    	}
    }
    
    /**
     * Stores the string with VR.US through the tag set's setString; no padding or option check
     * happens here.
     */
    public void setPatientPregnancyStatusTag(String status) {
    	getTags().setString(Tag.PregnancyStatus, VR.US, status);  	
    }

    public String getPatientState() {
        return  getTags().getString(Tag.PatientState, "");
    }

    public void setPatientState(String state) {
    	if(!ModuleUtils.isEmpty(state)) {
    		if(!VRs.validVrLO(state)) {
    			throw new IODException("Bad Patient State: vr=LO with value='" + state + "'");
    		}      
	        setPatientStateTag(state);
    	}
    }
    
    public void setPatientStateTag(String state) {
        getTags().setString(Tag.PatientState, VR.LO, state);
    }

    public String getPatientAdmissionID() {
        return  getTags().getString(Tag.AdmissionID, "");
    }

    public void setPatientAdmissionID(String idString) {
    	if(!ModuleUtils.isEmpty(idString)) {
    		if(!VRs.validVrLO(idString)) {
    			throw new IODException("Bad Patient Admission ID: vr=LO with value='" + idString + "'");
    		}      
	        setPatientAdmissionIDTag(idString);
    	}
    }
    
    public void setPatientAdmissionIDTag(String idString) {
        getTags().setString(Tag.AdmissionID, VR.LO, idString);
    }
    
    public String getAdditionalPatientHistory() {
        return  getTags().getString(Tag.AdditionalPatientHistory, "");
    }

    public void setAdditionalPatientHistory(String history) {
    	if(!ModuleUtils.isEmpty(history)) {
    		if(!VRs.validVrLT(history)) {
    			throw new IODException("Bad Additional Patient History: vr=LT with value='" + history + "'");
    		}
    		setAdditionalPatientHistoryTag(history);
    	}
    }
    
    public void setAdditionalPatientHistoryTag(String history) {
        getTags().setString(Tag.AdditionalPatientHistory, VR.LT, history);
    }
    
    public String getAdmittingDiagnosesDescription() {
        return  getTags().getString(Tag.AdmittingDiagnosesDescription, "");
    }

    public void setAdmittingDiagnosesDescription(String admittingDiagnosesDescription) {
    	if(!ModuleUtils.isEmpty(admittingDiagnosesDescription)) {
    		if(!VRs.validVrLO(admittingDiagnosesDescription)) {
    			throw new IODException("Bad Patient Admitting Diagnoses Description: vr=LO with value='" + admittingDiagnosesDescription + "'");
    		}
    		setAdmittingDiagnosesDescriptionTag(admittingDiagnosesDescription);
    	}
    }
    
    public void setAdmittingDiagnosesDescriptionTag(String admittingDiagnosesDescription) {
        getTags().setString(Tag.AdmittingDiagnosesDescription, VR.LO, admittingDiagnosesDescription);
    }
 
    /**
     * Returns early when the module has no tags. Otherwise each value read back goes through its
     * checked setter, so the first invalid value throws IODException and later attributes are not
     * checked. Valid values are rewritten in place, and a stored pregnancy status of "1" is
     * rewritten as "0001".
     */
    public void validate() {
    	if( ModuleUtils.isEmpty(getTags()) )
    		return;
    	
    	setPatientAge( getPatientAge() );     
    	setPatientSize( getPatientSize() );    
    	setPatientWeight( getPatientWeight() );    
    	setPatientMedicalAlerts( getPatientMedicalAlerts() );
    	setPatientAllergies( getPatientAllergies() ); 
    	setPatientPregnancyStatus( getPatientPregnancyStatus() );  
    	setPatientState( getPatientState() );  
    	setPatientAdmissionID( getPatientAdmissionID() );   
    	setAdditionalPatientHistory( getAdditionalPatientHistory() );     
    	setAdmittingDiagnosesDescription( getAdmittingDiagnosesDescription() );
    }
    
    /**
     * Performs no attribute checks of its own and only hands the full dataset to
     * updateWithModuleTags.
     */
    public void validate(BaseAttributes allTags) {
    	updateWithModuleTags(allTags);
    }
    
    /**
     * Removes exactly the ten attributes this module manages and skips the work when the tag set
     * is empty; other tags in the set are untouched.
     */
    public void clear() {
    	BaseAttributes tags = getTags();
    	
    	if (!ModuleUtils.isEmpty(tags)) {
    		tags.remove(Tag.PatientAge);
    		tags.remove(Tag.PatientSize);
    		tags.remove(Tag.PatientWeight);
    		tags.remove(Tag.MedicalAlerts);
    		tags.remove(Tag.Allergies);
    		tags.remove(Tag.PregnancyStatus);
    		tags.remove(Tag.PatientState);
    		tags.remove(Tag.AdmissionID);
    		tags.remove(Tag.AdditionalPatientHistory);
    		tags.remove(Tag.AdmittingDiagnosesDescription);
    	}
    }
   
    /**
     * Prunes the same ten attributes when they hold empty values, first in this module's tags and
     * then, if given, in the full dataset; a null dataset is skipped.
     */
    public void clearEmptyTags(Attributes allTags) {
    	ModuleUtils.clearEmptyTags(getTags(), Tag.PatientAge, Tag.PatientSize, Tag.PatientWeight,
				Tag.MedicalAlerts, Tag.Allergies, Tag.PregnancyStatus, Tag.PatientState,
				Tag.AdmissionID, Tag.AdditionalPatientHistory, Tag.AdmittingDiagnosesDescription);
    	if(allTags != null) {
    		ModuleUtils.clearEmptyTags(allTags, Tag.PatientAge, Tag.PatientSize, Tag.PatientWeight,
    				Tag.MedicalAlerts, Tag.Allergies, Tag.PregnancyStatus, Tag.PatientState,
    				Tag.AdmissionID, Tag.AdditionalPatientHistory, Tag.AdmittingDiagnosesDescription);
    	}
    }
    
}
