/*
 * Holds one selectable option: a name, the value it stands for, and whether it is the preselected
 * choice. Values are fixed at construction through the shared setValues helper.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class AdditionalFieldOptionData {
    private String name;
    private String value;
    private boolean defaultValue;

    public AdditionalFieldOptionData() {
    }

    /**
     * The two-argument form leaves the option not preselected, the same as passing false to the
     * three-argument constructor.
     */
    public AdditionalFieldOptionData(String name, String value) {
        setValues(name, value, false);
    }

    public AdditionalFieldOptionData(String name, String value, boolean defaultValue) {
        setValues(name, value, defaultValue);
    }

    private void setValues(String name, String value, boolean defaultValue) {
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return Common.getString(name);
    }

    /**
     * Returns the stored field directly, without the Common.getString pass that getName applies.
     */
    public String getValue() {
        return value;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return "AdditionalFieldOptionData(name=" + this.getName() + ", value=" + this.getValue() + ", defaultValue=" + this.isDefaultValue() + ")";
    }
}
