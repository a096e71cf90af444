/*
 * Lombok bean of the identity and connection limit handed to an instance lock; updateInstanceData
 * copies another instance's fields, clamping instanceMaxConnection to at least 1 (0 becomes 1),
 * and for null input resets only that limit to 1.
 */
package com.ellerel.license.instance.types;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class InstanceData {

    private String software = "";
    private String licenseId = "";
    private String instanceId = "";
    private String instance = "";
    private int instanceMaxConnection = 1;

    public void updateInstanceData(InstanceData infoData) {
        if (infoData != null) {
            this.instance = infoData.getInstance();
            this.instanceId = infoData.getInstanceId();
            this.licenseId = infoData.getLicenseId();
            this.instanceMaxConnection = Math.max(1, infoData.getInstanceMaxConnection());
            this.software = infoData.getSoftware();
        } else {
            this.instanceMaxConnection = 1;
        }
    }

}
