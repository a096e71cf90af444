package com.ellerel.license.changes;

import com.ellerel.license.modules.Modules;
import com.ellerel.license.service.types.LicenseInfoData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the listeners synchronously on the calling thread. A failing listener is logged and the
 * others still run.
 */
public class ChangesManager implements LicenseChangesManager {

    private static final Logger LOG = LoggerFactory.getLogger(ChangesManager.class);

    private final List<Consumer<LicenseInfoData>> onChangeUpdate = new CopyOnWriteArrayList<>();

    @Override
    public void addOnChangeUpdate(Consumer<LicenseInfoData> listener) {
        if (listener != null) {
            onChangeUpdate.add(listener);
        }
    }

    @Override
    public void runOnChangesUpdate(LicenseInfoData oldData) {
        LOG.debug("License changed, notify {} listener(s)", onChangeUpdate.size());
        for (Consumer<LicenseInfoData> listener : onChangeUpdate) {
            try {
                listener.accept(oldData);
            } catch (Exception e) {
                LOG.error("License change listener failed", e);
            }
        }
    }

    /**
     * No module listener is registered in this application, so a module change is only logged.
     */
    @Override
    public void runOnChangesModuleUpdate(Modules module) {
        LOG.debug("License module changed:{}", module);
    }

    /**
     * Drops every listener, so nothing is notified after the service closed.
     */
    @Override
    public void close() {
        onChangeUpdate.clear();
    }
}
