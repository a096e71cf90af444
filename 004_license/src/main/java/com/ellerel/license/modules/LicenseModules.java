/*
 * Tracks which license modules are active. Every Modules value has a slot in modulesItems, empty
 * until a module object is built; parse applies a decoded list of module maps, setDefault falls
 * back to the default set, and addModule inserts one module directly. A module is enabled only
 * when the license data and the module config both allow it, and enabling, disabling or updating a
 * module calls the factory's change handler for it. getModule, getModulesData and the name lists
 * see only enabled modules.
 */
package com.ellerel.license.modules;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.modules.config.BaseModuleConfigData;
import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.modules.types.ModuleMosaicData;
import com.ellerel.license.service.CommonDataImpl;
import com.ellerel.license.service.LicenseFactory;
import com.ellerel.license.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseModules extends CommonDataImpl {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseModules.class);

    //all data in this field can be overwritten or reset if not found in the license at any time
    private static final Set<Modules> DEFAULT_MODULES = new HashSet<>(Collections.singletonList(Modules.REPORT));

    /**
     * These are built as ModuleMosaic with ModuleMosaicData; other modules use BaseModule.
     */
    private static final Set<Modules> MOSAIC_MODULES = new HashSet<>(Arrays.asList(Modules.MOSAIC, Modules.MOSAIC_PREMIUM));

    private static final String LICENSE_MODULE_UPDATED = "License {} module updated";

    /**
     * Pre-filled with Optional.empty() for each Modules value, so get(module) never returns null
     * and forEach visits every module.
     */
    private final ConcurrentMap<Modules, Optional<BaseModule>> modulesItems = new ConcurrentHashMap<>();

    public LicenseModules(LicenseFactory factory) {
        super(factory);
        for (Modules module : Modules.values()) {
            modulesItems.put(module, Optional.empty());
        }
    }

    /**
     * For non-mosaic modules the map is ignored and fresh BaseModuleData is built.
     */
    public Optional<BaseModule> getNewModule(Modules module, Map<?, ?> data) {
        if (MOSAIC_MODULES.contains(module)) {
            return Optional.of(new ModuleMosaic(getFactory(), module, ModuleMosaic.mapData(data, module)));
        }
        return Optional.of(new BaseModule(getFactory(), module, new BaseModuleData(module)));
    }

    /**
     * A mosaic module must receive ModuleMosaicData here; other data fails the cast, which
     * addModule catches and logs.
     */
    public Optional<BaseModule> getNewModule(Modules module, BaseModuleData data) {
        if (MOSAIC_MODULES.contains(module)) {
            return Optional.of(new ModuleMosaic(getFactory(), module, (ModuleMosaicData) data));
        }
        return Optional.of(new BaseModule(getFactory(), module, data));
    }

    public BaseModuleData mapModuleData(Modules module, Map<?, ?> data) {
        if (MOSAIC_MODULES.contains(module)) {
            return ModuleMosaic.mapData(data, module);
        }
        return new BaseModuleData(module);
    }

    public boolean enabled(Modules module) {
        return modulesItems.get(module).filter(BaseModule::isEnabled).isPresent();
    }

    /**
     * A missing config entry disallows the module.
     */
    public boolean configAllowModule(Modules module) {
        BaseModuleConfigData data = getFactory().getConfig().getModuleConfig().get(module);
        return data != null && data.isEnabled();
    }

    private void onModuleUpdated(Modules module) {
        getFactory().getChanges().runOnChangesModuleUpdate(module);
    }

    /**
     * Acts only on a present, enabled module, so disabling one that is absent or already disabled
     * sends no notification.
     */
    public void disableModule(Modules module) {
        modulesItems.get(module).filter(BaseModule::isEnabled).ifPresent(baseModule -> {
            baseModule.setEnabled(false);
            LOG.info(LICENSE_MODULE_UPDATED, module);
            onModuleUpdated(module);
        });
    }

    public void disableModules() {
        modulesItems.forEach((module, baseModule) -> {
            if (baseModule.isPresent() && baseModule.get().isEnabled()) {
                baseModule.get().setEnabled(false);
                LOG.info(LICENSE_MODULE_UPDATED, module);
                onModuleUpdated(module);
            }
        });
    }

    /**
     * For REPORT with config enabled, an existing module is re-enabled or a new one is built from
     * an empty map; any other module, or REPORT when config disallows it, is disabled.
     */
    public void setDefault() {
        modulesItems.forEach((module, baseModule) -> {
            if (!DEFAULT_MODULES.contains(module) || !configAllowModule(module)) {
                disableModule(module);
            } else {
                if (baseModule.isPresent()) {
                    if (!baseModule.get().isEnabled()) {
                        baseModule.get().setEnabled(true);
                        LOG.info("Default module enabled {}", module);
                        onModuleUpdated(module);
                    }
                } else {
                    // put replaces the value of an existing key, so the key set stays the same
                    // during forEach; the new module notifies only if it came out enabled.
                    modulesItems.put(module, getNewModule(module, new HashMap<>(0)));
                    if (enabled(module)) {
                        LOG.info("Default module loaded {}", module);
                        onModuleUpdated(module);
                    }
                }
            }
        });
    }

    /**
     * An empty list disables every module. Otherwise each module takes the first map whose id
     * matches its own (an entry without id reads as 0): parsing [{id:3}] updates the module with
     * id 3 if config allows it and disables the rest.
     */
    public void parse(List<Map<String, Object>> licenseModules) {
        if (CommonUtils.isEmpty(licenseModules)) {
            disableModules();
        } else {
            modulesItems.forEach((module, baseModule) -> {
                Map<?, ?> dataMap = licenseModules.stream().filter(item -> module.getId() == CommonUtils.getMapInt(item, "id", 0))
                        .findFirst().orElse(null);
                if (!configAllowModule(module) || dataMap == null) {
                    disableModule(module);
                } else {
                    updateBaseModule(module, baseModule, dataMap);
                }
            });
        }
    }

    /**
     * Enabling before setData means null data ends disabled, since setData turns the module off;
     * exceptions such as an id mismatch are logged at debug, not thrown.
     */
    public void addModule(Modules module, BaseModuleData data) {
        try {
            Optional<BaseModule> baseModule = modulesItems.get(module);
            if (baseModule.isPresent()) {
                baseModule.get().setEnabled(true);
                baseModule.get().setData(data);
                LOG.info(LICENSE_MODULE_UPDATED, module);
                onModuleUpdated(module);
            } else {
                modulesItems.put(module, getNewModule(module, data));
                if (enabled(module)) {
                    LOG.info("License {} module added", module);
                    onModuleUpdated(module);
                }
            }
        } catch (Exception e) {
            LOG.debug("License {} module failed to add", module, e);
        }
    }

    /**
     * Same flow as addModule, with data built from the license map via mapModuleData or
     * getNewModule.
     */
    private void updateBaseModule(Modules module, Optional<BaseModule> baseModule, Map<?, ?> dataMap) {
        try {
            if (baseModule.isPresent()) {
                baseModule.get().setEnabled(true);
                baseModule.get().setData(mapModuleData(module, dataMap));
                LOG.info(LICENSE_MODULE_UPDATED, module);
                onModuleUpdated(module);
            } else {
                modulesItems.put(module, getNewModule(module, dataMap));
                if (enabled(module)) {
                    LOG.info("License {} module added", module);
                    onModuleUpdated(module);
                }
            }
        } catch (Exception e) {
            LOG.debug("License {} module failed to load", module, e);
        }
    }

    /**
     * Sorted by data id because the map's iteration order is not fixed.
     */
    public List<BaseModuleData> getModulesData() {
        List<BaseModuleData> items = new ArrayList<>();
        modulesItems.forEach((module, baseModule) ->
                baseModule.filter(BaseModule::isEnabled).ifPresent(item -> items.add(item.getData())));
        items.sort(Comparator.comparingInt(BaseModuleData::getId));
        return items;
    }

    public List<Modules> getEnabledModules() {
        List<Modules> items = new ArrayList<>();
        modulesItems.forEach((module, baseModule) -> baseModule.filter(BaseModule::isEnabled).ifPresent(item -> items.add(module)));
        items.sort(Comparator.comparingInt(Modules::getId));
        return items;
    }

    public String getNames() {
        List<String> items = getNameList();
        if (!items.isEmpty()) {
            return String.join(", ", items);
        }
        return "";
    }

    public List<String> getNameList() {
        List<String> items = new ArrayList<>();
        getEnabledModules().forEach(item -> items.add(item.getName()));
        return items;
    }

    /**
     * Throws LicenseException when the module is absent or disabled.
     */
    public BaseModule getModule(Modules module) {
        Optional<BaseModule> baseModule = modulesItems.get(module).filter(BaseModule::isEnabled);
        if (baseModule.isPresent()) {
            return baseModule.get();
        }
        LOG.error("Module not active:{}", module);
        throw new LicenseException("License " + module.getName() + " module not active");
    }

}
