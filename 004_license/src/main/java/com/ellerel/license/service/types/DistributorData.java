/*
 * Distributor data with no fields beyond UserData, plus a generated toString.
 */
package com.ellerel.license.service.types;

import lombok.ToString;

@ToString
public class DistributorData extends UserData {
}
