/*
 * Snapshot handed to callers by `LicenseService.getInfo`. It adds the connection-limit display
 * name, software version details, boolean flags, module lists and identifiers to the common
 * fields. Until it is populated, the defaults describe a demo license whose connection name is
 * "0".
 */
package com.ellerel.license.service.types;

import com.ellerel.license.modules.types.BaseModuleData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LicenseInfoData extends LicenseCommonData {
    private String maxConnectionName = "0";
    private String version = "";
    private String releaseDate = "";
    private boolean rebranded;
    private boolean usedAsModule;
    private boolean docker;
    private boolean online;
    private boolean demo = true;
    private String moduleNames = "";
    private List<String> moduleNameList = new ArrayList<>();
    private List<BaseModuleData> modules = new ArrayList<>();
    private String productID = "";
    private String host = "";
    private String licenseId = "";

}
