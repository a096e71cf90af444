/*
 * Immutable pair of a name and a value. Both fields are final and set only by the constructor, and
 * the getters pass them through Common.getString.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class CharsetItem {
    private final String name;
    private final String value;

    public CharsetItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return Common.getString(name);
    }

    public String getValue() {
        return Common.getString(value);
    }

    public String toString() {
        return "CharsetItem(name=" + this.getName() + ", value=" + this.getValue() + ")";
    }
}
