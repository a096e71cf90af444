/*
 * Reads and writes one person-name attribute, chosen by tagKey, inside a BaseAttributes set,
 * storing values as VR.PN strings. Every setter removes the tag first and then stores the new
 * value; setName overloads check the name with VRs.validVrPN, while setNameTag overloads store
 * without checking. Empty input either clears the tag or raises IODException, depending on
 * allowEmpty. Reads return the stored string or parse it back into PersonData or a map.
 */
package com.ellerel.dicom.factory;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.VR;

public class PersonName
{
    public static final String VR_PN_WITH_VALUE = ": vr=PN with value='";
    private BaseAttributes tags;
    private String tagName;
    private int tagKey;
    private boolean allowEmpty;

    public PersonName(final BaseAttributes tags, final int tagKey, final String tagName, final boolean allowEmpty)
    {
        this.tags = tags;
        this.tagName = tagName;
        this.tagKey = tagKey;
        this.allowEmpty = allowEmpty;
    }

    public boolean isEmpty()
    {
        return ModuleUtils.isEmpty(this.getName());
    }
    
    public void clear()
    {
        if(tags != null)
        {
            tags.remove(tagKey);
        }
    }
    
    /**
     * With allowEmpty it only clears and returns, so setName(Map) and setName(String) keep going
     * to validate and store.
     */
    private void throwEmpty()
    {
        if (allowEmpty)
        {
            clear();
            return;
        }
        throw new IODException("Bad " + tagName + " passing empty data");
    }
    
    public void setName(final  Map<String, Object> name)
    {
        clear();
        if(ModuleUtils.isEmpty(name))
        {
            throwEmpty();
        }
        final PersonData data = new PersonData();
        data.setName(name);

        // The map is turned into the '='/'^' string by PersonData first, so it is checked like a
        // string argument.
        final String personName = data.collectAllNames();
        this.validate(personName);
        this.setTag(personName);
    }

    public void setName(final String name)
    {
        clear();
        if(ModuleUtils.isEmpty(name))
        {
            throwEmpty();
        }
        
        this.validate(name);
        this.setNameTag(name);
    }
    
    public void setName(final PersonData data)
    {
        clear();
        // Non-empty data is stored and the method returns; null or empty data falls through to
        // throwEmpty.
        if(data != null && !data.isEmpty())
        {
            final String name = data.collectAllNames();
            this.validate(name);
            this.setNameTag(name);
            return;
        }
        throwEmpty();
    }
    
    /**
     * Stores without validation; null data just leaves the tag removed.
     */
    public void setNameTag(final PersonData data)
    {
        clear();
        if (data == null)
        {
            return;
        }
        this.setNameTag(data.collectAllNames());
    }
    
    public void setNameTag(final String name)
    {
        clear();
        this.setTag(ModuleUtils.getString(name));
    }

    /**
     * With allowEmpty an empty name skips the VR check; any other value must pass VRs.validVrPN or
     * an IODException naming the tag and value is thrown.
     */
    private void validate(final String name)
    {
        if (this.allowEmpty && ModuleUtils.isEmpty(name))
        {
            return;
        }
        if (!VRs.validVrPN(name))
        {
            throw new IODException("Bad " + this.tagName + VR_PN_WITH_VALUE + name + "'");
        }
    }
    
    private void setTag(final String personName)
    {
        this.tags.setString(this.tagKey, VR.PN, personName);
    }

    private String getNameTag()
    {
        if(this.tags != null)
        {
            return this.tags.getString(this.tagKey, "");
        }
        return "";
    }
    
    public String getName()
    {
        return this.getNameTag();
    }
    

    public String collectName()
    {
        final String name = this.getNameTag();
        if (!ModuleUtils.isEmpty(name))
        {
            return name;
        }
        return "";
    }
    
    /**
     * Parses the stored string back through PersonData.setName(String) and its default
     * collectAllNamesMap; with no stored name the map is empty.
     */
    public Map<String, Object> collectNameMap()
    {
        final String name = this.getNameTag();
        if (!ModuleUtils.isEmpty(name))
        {
            final PersonData data = new PersonData();
            data.setName(name);
            return data.collectAllNamesMap();
        }
        return new HashMap<>(0);
    }
    
    public PersonData collectNameData()
    {
        final PersonData data = new PersonData();
        final String name = this.getNameTag();
        if (!ModuleUtils.isEmpty(name))
        {
            data.setName(name);
        }
        return data;
    }


}
