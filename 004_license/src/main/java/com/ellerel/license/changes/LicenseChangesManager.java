package com.ellerel.license.changes;

import com.ellerel.license.modules.Modules;
import com.ellerel.license.service.types.LicenseInfoData;

import java.util.function.Consumer;

/**
 * Tells listeners that the license or one of its modules changed.
 */
public interface LicenseChangesManager {

    /**
     * The listener receives the license info from before the change.
     */
    void addOnChangeUpdate(Consumer<LicenseInfoData> listener);

    void runOnChangesUpdate(LicenseInfoData oldData);

    void runOnChangesModuleUpdate(Modules module);

    void close();
}
