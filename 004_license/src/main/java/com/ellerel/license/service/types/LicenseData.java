/*
 * Holds decoded license fields; `mount` fills them from a map keyed by short codes and applies a
 * default for each absent key. Flag fields are stored as ints and exposed as booleans that are
 * true only for the value 1. Demo status and the unlimited-connection state are not stored; they
 * are derived from the hash and the connection limit.
 */
package com.ellerel.license.service.types;

import static com.ellerel.license.util.CommonUtils.getMapInt;
import static com.ellerel.license.util.CommonUtils.getMapObject;
import static com.ellerel.license.util.CommonUtils.getMapString;

import com.ellerel.license.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LicenseData extends LicenseCommonData {
    private String publicDataHash = "";
    private String calcPublicDataHash = "";
    private String productID = "";
    private String host = "";
    private String instance = "";
    private int rebranded;
    private int usedAsModule;
    private int docker;
    private int lockSerial;
    private int online;
    /**
     * The field defaults to 1, but `mount` sets 0 when the "ou" key is absent.
     */
    private int onlineUpdate = 1;
    private int statisticUpdate = 0;
    private int instanceCount = 1;
    private String onlineExpire = "";
    private List<Map<String, Object>> modules = new ArrayList<>();

    public boolean isRebranded() {
        return rebranded == 1;
    }

    public boolean isUsedAsModule() {
        return usedAsModule == 1;
    }

    public boolean isDocker() {
        return docker == 1;
    }

    public boolean isLockSerial() {
        return lockSerial == 1;
    }

    public boolean isOnline() {
        return online == 1;
    }

    public int getInstanceCount() {
        // Values below one are clamped, so 0 or -3 read as 1.
        return Math.max(1, instanceCount);
    }

    /**
     * A single map becomes a one-element list and a list is added element by element, with
     * unchecked casts. Any other value, including null, leaves the list empty. Clearing first
     * makes a repeated `mount` replace the modules rather than append to them.
     */
    public void setModules(Object modules) {
        this.modules.clear();
        if (modules instanceof Map<?, ?> map) {
            //noinspection unchecked
            this.modules.add((Map<String, Object>) map);
        } else if (modules instanceof List<?> list) {
            //noinspection unchecked
            this.modules.addAll((List<Map<String, Object>>) list);
        }
    }

    public boolean isDemo() {
        // A license with no public data hash counts as demo.
        return CommonUtils.isEmpty(getPublicDataHash());
    }

    public boolean isUnlimitedMaxConnections() {
        // For example, 65535 or more reads as unlimited and is named "Unlimited", while 10 is
        // named "10".
        return (getMaxConnection() >= 0xFFFF);
    }

    public String getMaxConnectionName() {
        if (isUnlimitedMaxConnections()) {
            return "Unlimited";
        } else {
            return Integer.toString(getMaxConnection());
        }
    }

    /**
     * Every field is overwritten on each call, so keys missing from a later map reset their fields
     * to the defaults given here.
     */
    public void mount(Map<String, Object> data) {
        setPublicDataHash(getMapString(data, "lic", ""));
        setMaxConnection(getMapInt(data, "a", 1));
        setSoftware(getMapString(data, "s", ""));
        setProductID(getMapString(data, "p", ""));
        setHost(getMapString(data, "h", ""));
        setSerial(getMapString(data, "ss", ""));
        setUpdateTo(getMapString(data, "u", ""));
        setValidTo(getMapString(data, "v", ""));
        setInstance(getMapString(data, "i", ""));
        setInstanceCount(getMapInt(data, "ic", 1));
        setRebranded(getMapInt(data, "re", 0));
        setUsedAsModule(getMapInt(data, "rm", 0));
        setDocker(getMapInt(data, "dc", 0));
        setLockSerial(getMapInt(data, "lss", 0));
        setOnline(getMapInt(data, "o", 0));
        setOnlineUpdate(getMapInt(data, "ou", 0));
        setOnlineExpire(getMapString(data, "oe", ""));
        setModules(getMapObject(data, "mm", null));
        setStatisticUpdate(getMapInt(data, "stc", 0));
    }

}
