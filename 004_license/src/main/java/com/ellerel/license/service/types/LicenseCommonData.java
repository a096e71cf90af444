/*
 * Fields shared by the raw license data and the info snapshot. The defaults give one connection,
 * empty strings, and empty distributor and end-user objects.
 */
package com.ellerel.license.service.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LicenseCommonData {
    private int maxConnection = 1;
    private String software = "";
    private String serial = "";
    private String updateTo = "";
    private String validTo = "";
    private DistributorData distributor = new DistributorData();
    private EndUserData endUser = new EndUserData();

}
