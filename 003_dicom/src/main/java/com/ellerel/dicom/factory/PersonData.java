/*
 * Holds a person name as three groups of five components (family, given, middle, prefix, suffix)
 * for the alphabetic, ideographic and phonetic forms, and converts between that, a delimited
 * string and a map. setName(String) splits on '=' into groups and on '^' into components;
 * collectAllNames joins them back the same way, dropping trailing carets and empty trailing
 * groups. setName(Map) and collectAllNamesMap use the field names as keys. Each setName call
 * clears all fields first, so it replaces rather than merges. Getters pass fields through
 * ModuleUtils.getString, while the map output, isEmpty and toString read the raw fields.
 */
package com.ellerel.dicom.factory;

import com.ellerel.dicom.ModuleUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonData
{
    /**
     * Alphabetic group; parsing a group fills missing components with "", while a group that is
     * absent or empty in the input leaves its five fields null.
     */
    private String familyName;
    private String givenName;
    private String middleName;
    private String namePrefix;
    private String nameSuffix;

    /**
     * Ideographic group, taken from the second '='-separated part of a full name.
     */
    private String familyNameIdeographic;
    private String givenNameIdeographic;
    private String middleNameIdeographic;
    private String namePrefixIdeographic;
    private String nameSuffixIdeographic;

    /**
     * Phonetic group, taken from the third '='-separated part.
     */
    private String familyNamePhonetic;
    private String givenNamePhonetic;
    private String middleNamePhonetic;
    private String namePrefixPhonetic;
    private String nameSuffixPhonetic;


    public PersonData()
    {
    }

    /**
     * Each getter returns its field through ModuleUtils.getString, and collect and collectAllNames
     * see that form rather than the raw value.
     */
    public String getFamilyName()
    {
        return ModuleUtils.getString(familyName);
    }

    /**
     * Setters store the value as given; nothing is checked here, and PersonName validates only the
     * collected string.
     */
    public void setFamilyName(final String familyName)
    {
        this.familyName = familyName;
    }

    public String getGivenName()
    {
        return ModuleUtils.getString(givenName);
    }

    public void setGivenName(final String givenName)
    {
        this.givenName = givenName;
    }

    public String getMiddleName()
    {
        return ModuleUtils.getString(middleName);
    }

    public void setMiddleName(final String middleName)
    {
        this.middleName = middleName;
    }

    public String getNamePrefix()
    {
        return ModuleUtils.getString(namePrefix);
    }

    public void setNamePrefix(final String namePrefix)
    {
        this.namePrefix = namePrefix;
    }

    public String getNameSuffix()
    {
        return ModuleUtils.getString(nameSuffix);
    }

    public void setNameSuffix(final String nameSuffix)
    {
        this.nameSuffix = nameSuffix;
    }

    public String getFamilyNameIdeographic()
    {
        return ModuleUtils.getString(familyNameIdeographic);
    }

    public void setFamilyNameIdeographic(final String familyNameIdeographic)
    {
        this.familyNameIdeographic = familyNameIdeographic;
    }

    public String getGivenNameIdeographic()
    {
        return ModuleUtils.getString(givenNameIdeographic);
    }

    public void setGivenNameIdeographic(final String givenNameIdeographic)
    {
        this.givenNameIdeographic = givenNameIdeographic;
    }

    public String getMiddleNameIdeographic()
    {
        return ModuleUtils.getString(middleNameIdeographic);
    }

    public void setMiddleNameIdeographic(final String middleNameIdeographic)
    {
        this.middleNameIdeographic = middleNameIdeographic;
    }

    public String getNamePrefixIdeographic()
    {
        return ModuleUtils.getString(namePrefixIdeographic);
    }

    public void setNamePrefixIdeographic(final String namePrefixIdeographic)
    {
        this.namePrefixIdeographic = namePrefixIdeographic;
    }

    public String getNameSuffixIdeographic()
    {
        return ModuleUtils.getString(nameSuffixIdeographic);
    }

    public void setNameSuffixIdeographic(final String nameSuffixIdeographic)
    {
        this.nameSuffixIdeographic = nameSuffixIdeographic;
    }

    public String getFamilyNamePhonetic()
    {
        return ModuleUtils.getString(familyNamePhonetic);
    }

    public void setFamilyNamePhonetic(final String familyNamePhonetic)
    {
        this.familyNamePhonetic = familyNamePhonetic;
    }

    public String getGivenNamePhonetic()
    {
        return ModuleUtils.getString(givenNamePhonetic);
    }

    public void setGivenNamePhonetic(final String givenNamePhonetic)
    {
        this.givenNamePhonetic = givenNamePhonetic;
    }

    public String getMiddleNamePhonetic()
    {
        return ModuleUtils.getString(middleNamePhonetic);
    }

    public void setMiddleNamePhonetic(final String middleNamePhonetic)
    {
        this.middleNamePhonetic = middleNamePhonetic;
    }

    public String getNamePrefixPhonetic()
    {
        return ModuleUtils.getString(namePrefixPhonetic);
    }

    public void setNamePrefixPhonetic(final String namePrefixPhonetic)
    {
        this.namePrefixPhonetic = namePrefixPhonetic;
    }

    public String getNameSuffixPhonetic()
    {
        return ModuleUtils.getString(nameSuffixPhonetic);
    }

    public void setNameSuffixPhonetic(final String nameSuffixPhonetic)
    {
        this.nameSuffixPhonetic = nameSuffixPhonetic;
    }


    /**
     * Joins the five parts in fixed order with '^', e.g. Doe, John, "", "", "" gives
     * "Doe^John^^^", which reduceDelimiter trims to "Doe^John". All-empty parts join to "^^^^" and
     * are turned into "" here, because reduceDelimiter leaves a string made only of carets
     * unchanged.
     */
    private static String collect(String familyName, String givenName, String middleName, String namePrefix, String nameSuffix)
    {
        final List<String> nameParts = Arrays.asList(familyName, givenName, middleName, namePrefix, nameSuffix);
        final String result = String.join("^", nameParts);
        if ("^^^^".equals(result))
        {
            return "";
        }
        return reduceDelimiter(result);
    }
    
    
    // Strips trailing '^' delimiters.
    public static String reduceDelimiter(final String component)
    {
        // len ends as the index of the first caret in the trailing run; e.g. "Doe^^" gives 3 and
        // the result "Doe".
        int len = 0;
        for (int n = component.length() - 1; n >= 0 && component.charAt(n) == '^'; n--)
        {
            len = n;
        }
        // len stays 0 both when there is no trailing caret and when every character is a caret, so
        // both return the input unchanged; an empty string skips the loop and is returned as is.
        if (len > 0)
        {
            return component.substring(0, len);
        }
        return component;
    }


    /**
     * Alphabetic group alone; an all-empty group yields "" rather than carets.
     */
    public String collectNames()
    {
        return collect(getFamilyName(), getGivenName(), getMiddleName(), getNamePrefix(), getNameSuffix());
    }

    public String collectNamesIdeographic()
    {
        return collect(getFamilyNameIdeographic(), getGivenNameIdeographic(), getMiddleNameIdeographic(), getNamePrefixIdeographic(), getNameSuffixIdeographic());
    }

    public String collectNamesPhonetic()
    {
        return collect(getFamilyNamePhonetic(), getGivenNamePhonetic(), getMiddleNamePhonetic(), getNamePrefixPhonetic(), getNameSuffixPhonetic());
    }

    /**
     * Groups are joined with '='. An empty ideographic group before a phonetic one keeps its slot,
     * e.g. alphabetic "Doe^John" and phonetic "do" give "Doe^John==do"; an empty alphabetic group
     * with ideographic "X" gives "=X", and empty trailing groups are left out.
     */
    public String collectAllNames()
    {
        String name = "";
        final String alphabetic = collectNames();
        if (!alphabetic.isEmpty())
        {
            name = alphabetic;
        }
        final String ideographic = collectNamesIdeographic();
        if (!ideographic.isEmpty())
        {
            name += "=" + ideographic;
        }
        final String phonetic = collectNamesPhonetic();
        if (!phonetic.isEmpty())
        {
            if (ideographic.isEmpty())
            {
                name += "=";
            }
            name += "=" + phonetic;
        }
        return name;
    }

    /**
     * Splits on '=' with limit -1 so empty groups keep their positions; e.g. "Doe^John==do" gives
     * "Doe^John", "" and "do", and the empty middle group leaves the ideographic fields null.
     * Groups after the third are ignored, input without '=' is taken whole as the alphabetic
     * group, and the instance is returned for chaining.
     */
    public PersonData setName(final String fullName)
    {
        clear();
        if (!ModuleUtils.isEmpty(fullName))
        {
            if (fullName.contains("="))
            {
                final String[] data = fullName.split("=", -1);
                parseComponentAl(getItemAtIndex(data, 0));
                parseComponentIde(getItemAtIndex(data, 1));
                parseComponentPh(getItemAtIndex(data, 2));
            }
            else
            {
                parseComponentAl(fullName);
            }
        }
        return this;
    }
    
    /**
     * An index past the end gives "" instead of throwing, so short input fills missing parts with
     * empty strings.
     */
    private static String getItemAtIndex(final String[] data, final int index)
    {
        if (data.length >= index + 1)
        {
            return data[index];
        }
        return "";
    }

    /**
     * Splits on '^' with limit -1, so "Doe^John" sets family "Doe", given "John" and middle,
     * prefix and suffix to ""; components after the fifth are dropped. An empty group skips the
     * block and leaves the nulls set by clear.
     */
    private void parseComponentAl(final String fullName)
    {
        if (!ModuleUtils.isEmpty(fullName))
        {
            final String[] name = fullName.split("\\^", -1);
            this.familyName = getItemAtIndex(name, 0);
            this.givenName = getItemAtIndex(name, 1);
            this.middleName = getItemAtIndex(name, 2);
            this.namePrefix = getItemAtIndex(name, 3);
            this.nameSuffix = getItemAtIndex(name, 4);
        }
    }

    /**
     * Same splitting as parseComponentAl, applied to the ideographic fields.
     */
    private void parseComponentIde(final String fullName)
    {
        if (!ModuleUtils.isEmpty(fullName))
        {
            final String[] name = fullName.split("\\^", -1);
            this.familyNameIdeographic = getItemAtIndex(name, 0);
            this.givenNameIdeographic = getItemAtIndex(name, 1);
            this.middleNameIdeographic = getItemAtIndex(name, 2);
            this.namePrefixIdeographic = getItemAtIndex(name, 3);
            this.nameSuffixIdeographic = getItemAtIndex(name, 4);
        }
    }

    private void parseComponentPh(final String fullName)
    {
        if (!ModuleUtils.isEmpty(fullName))
        {
            final String[] name = fullName.split("\\^", -1);
            this.familyNamePhonetic = getItemAtIndex(name, 0);
            this.givenNamePhonetic = getItemAtIndex(name, 1);
            this.middleNamePhonetic = getItemAtIndex(name, 2);
            this.namePrefixPhonetic = getItemAtIndex(name, 3);
            this.nameSuffixPhonetic = getItemAtIndex(name, 4);
        }
    }

    /**
     * Clears first, then reads all fifteen values by their field names via
     * ModuleUtils.getMapStringValue; the keys match those written by collectAllNamesMap, so its
     * output can be fed back here. Unlike the string overload it returns nothing.
     */
    public void setName(final Map<String, Object> nameMap)
    {
        clear();
        if (!ModuleUtils.isEmpty(nameMap))
        {
            this.familyName = ModuleUtils.getMapStringValue(nameMap, "familyName");
            this.givenName = ModuleUtils.getMapStringValue(nameMap, "givenName");
            this.middleName = ModuleUtils.getMapStringValue(nameMap, "middleName");
            this.namePrefix = ModuleUtils.getMapStringValue(nameMap, "namePrefix");
            this.nameSuffix = ModuleUtils.getMapStringValue(nameMap, "nameSuffix");

            this.familyNameIdeographic = ModuleUtils.getMapStringValue(nameMap, "familyNameIdeographic");
            this.givenNameIdeographic = ModuleUtils.getMapStringValue(nameMap, "givenNameIdeographic");
            this.middleNameIdeographic = ModuleUtils.getMapStringValue(nameMap, "middleNameIdeographic");
            this.namePrefixIdeographic = ModuleUtils.getMapStringValue(nameMap, "namePrefixIdeographic");
            this.nameSuffixIdeographic = ModuleUtils.getMapStringValue(nameMap, "nameSuffixIdeographic");

            this.familyNamePhonetic = ModuleUtils.getMapStringValue(nameMap, "familyNamePhonetic");
            this.givenNamePhonetic = ModuleUtils.getMapStringValue(nameMap, "givenNamePhonetic");
            this.middleNamePhonetic = ModuleUtils.getMapStringValue(nameMap, "middleNamePhonetic");
            this.namePrefixPhonetic = ModuleUtils.getMapStringValue(nameMap, "namePrefixPhonetic");
            this.nameSuffixPhonetic = ModuleUtils.getMapStringValue(nameMap, "nameSuffixPhonetic");
        }
    }

    /**
     * Resets all fifteen fields to null, which addValueToMap skips and toString prints as null.
     */
    public void clear()
    {
        this.familyName = null;
        this.givenName = null;
        this.middleName = null;
        this.namePrefix = null;
        this.nameSuffix = null;

        this.familyNameIdeographic = null;
        this.givenNameIdeographic = null;
        this.middleNameIdeographic = null;
        this.namePrefixIdeographic = null;
        this.nameSuffixIdeographic = null;

        this.familyNamePhonetic = null;
        this.givenNamePhonetic = null;
        this.middleNamePhonetic = null;
        this.namePrefixPhonetic = null;
        this.nameSuffixPhonetic = null;
    }
    

    /**
     * Defaults to dropping empty strings as well as nulls.
     */
    public Map<String, Object> collectAllNamesMap()
    {
        return this.collectAllNamesMap(true);
    }

    public Map<String, Object> collectAllNamesMap(final boolean removeNulls)
    {

        final Map<String, Object> nameMap = new HashMap<>();
        // Family, given and middle names pass false, so their empty strings survive even by
        // default: after setName("Doe") the default call gives familyName=Doe, givenName="" and
        // middleName="", while prefix and suffix, also "", are dropped and the null ideographic
        // and phonetic fields never appear.
        addValueToMap(nameMap, "familyName", this.familyName, false);
        addValueToMap(nameMap, "givenName", this.givenName, false);
        addValueToMap(nameMap, "middleName", this.middleName, false);
        addValueToMap(nameMap, "namePrefix", this.namePrefix, removeNulls);
        addValueToMap(nameMap, "nameSuffix", this.nameSuffix, removeNulls);

        addValueToMap(nameMap, "familyNameIdeographic", this.familyNameIdeographic, removeNulls);
        addValueToMap(nameMap, "givenNameIdeographic", this.givenNameIdeographic, removeNulls);
        addValueToMap(nameMap, "middleNameIdeographic", this.middleNameIdeographic, removeNulls);
        addValueToMap(nameMap, "namePrefixIdeographic", this.namePrefixIdeographic, removeNulls);
        addValueToMap(nameMap, "nameSuffixIdeographic", this.nameSuffixIdeographic, removeNulls);

        addValueToMap(nameMap, "familyNamePhonetic", this.familyNamePhonetic, removeNulls);
        addValueToMap(nameMap, "givenNamePhonetic", this.givenNamePhonetic, removeNulls);
        addValueToMap(nameMap, "middleNamePhonetic", this.middleNamePhonetic, removeNulls);
        addValueToMap(nameMap, "namePrefixPhonetic", this.namePrefixPhonetic, removeNulls);
        addValueToMap(nameMap, "nameSuffixPhonetic", this.nameSuffixPhonetic, removeNulls);
        return nameMap;
    }

    // Null values are always skipped; empty ones only when removeNulls is set.
    private static void addValueToMap(final Map<String, Object> nameMap, final String key, final String value, final boolean removeNulls)
    {
        if (value == null)
        {
            return;
        }
        if (!removeNulls || !value.isEmpty())
        {
            nameMap.put(key, value);
        }
    }

    /**
     * True only when ModuleUtils.isEmpty holds for each of the fifteen raw fields; the first
     * non-empty one ends the loop with false.
     */
    public boolean isEmpty()
    {
        final String[] fields = {this.familyName, this.givenName, this.middleName, this.namePrefix, this.nameSuffix, this.familyNameIdeographic,
                this.givenNameIdeographic, this.middleNameIdeographic, this.namePrefixIdeographic, this.nameSuffixIdeographic,
                this.familyNamePhonetic, this.givenNamePhonetic, this.middleNamePhonetic, this.namePrefixPhonetic, this.nameSuffixPhonetic};

        for (final String field : fields)
        {
            if (!ModuleUtils.isEmpty(field))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Concatenates raw fields, so unset ones show as null rather than an empty string.
        return "{" +
                "familyName='" + familyName + '\'' +
                ", givenName='" + givenName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", namePrefix='" + namePrefix + '\'' +
                ", nameSuffix='" + nameSuffix + '\'' +
                ", familyNameIdeographic='" + familyNameIdeographic + '\'' +
                ", givenNameIdeographic='" + givenNameIdeographic + '\'' +
                ", middleNameIdeographic='" + middleNameIdeographic + '\'' +
                ", namePrefixIdeographic='" + namePrefixIdeographic + '\'' +
                ", nameSuffixIdeographic='" + nameSuffixIdeographic + '\'' +
                ", familyNamePhonetic='" + familyNamePhonetic + '\'' +
                ", givenNamePhonetic='" + givenNamePhonetic + '\'' +
                ", middleNamePhonetic='" + middleNamePhonetic + '\'' +
                ", namePrefixPhonetic='" + namePrefixPhonetic + '\'' +
                ", nameSuffixPhonetic='" + nameSuffixPhonetic + '\'' +
                '}';
    }

}
