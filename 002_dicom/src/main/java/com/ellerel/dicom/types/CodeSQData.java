/*
 * Mutable holder for the four parts of a coded entry: code value, coding scheme designator, scheme
 * version and code meaning. Setters store values as given, getters and toString go through
 * ModuleUtils.getString, and isEmpty reads the raw fields.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.ModuleUtils;

public class CodeSQData {

    private String codeValue;
    private String codingSchemeDesignator;
    private String codingSchemeVersion;
    private String codeMeaning;

    public String getCodeValue() {
        return ModuleUtils.getString(codeValue);
    }

    public String getCodingSchemeDesignator() {
        return ModuleUtils.getString(codingSchemeDesignator);
    }

    public String getCodingSchemeVersion() {
        return ModuleUtils.getString(codingSchemeVersion);
    }

    public String getCodeMeaning() {
        return ModuleUtils.getString(codeMeaning);
    }

    public boolean isEmpty() {
        // All four raw fields go to ModuleUtils.isEmpty in one array, so the result is whatever
        // that overload reports for the set as a whole; no field is tested on its own here.
        return ModuleUtils.isEmpty(new String[]{this.codeValue, this.codingSchemeDesignator, this.codingSchemeVersion, this.codeMeaning});
    }

    public void setCodeValue(String codeValue) {
        this.codeValue = codeValue;
    }

    public void setCodingSchemeDesignator(String codingSchemeDesignator) {
        this.codingSchemeDesignator = codingSchemeDesignator;
    }

    public void setCodingSchemeVersion(String codingSchemeVersion) {
        this.codingSchemeVersion = codingSchemeVersion;
    }

    public void setCodeMeaning(String codeMeaning) {
        this.codeMeaning = codeMeaning;
    }

    @Override
    public String toString() {
        // Builds the text from the getters rather than the fields, so it shows what
        // ModuleUtils.getString returns instead of the raw values.
        return "CodeSQData(codeValue=" + this.getCodeValue() + ", codingSchemeDesignator=" + this.getCodingSchemeDesignator() + ", codingSchemeVersion=" + this.getCodingSchemeVersion() + ", codeMeaning=" + this.getCodeMeaning() + ")";
    }

}
