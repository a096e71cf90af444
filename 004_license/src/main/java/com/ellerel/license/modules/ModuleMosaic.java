/*
 * BaseModule for mosaic modules whose data is ModuleMosaicData; mapData builds that data from a
 * license map, taking the serial from key "ss" with an empty-string default, while an empty map
 * leaves the serial as constructed.
 */
package com.ellerel.license.modules;

import com.ellerel.license.modules.types.ModuleMosaicData;
import com.ellerel.license.service.LicenseFactory;
import com.ellerel.license.util.CommonUtils;

import java.util.Map;

public class ModuleMosaic extends BaseModule {

    public ModuleMosaic(LicenseFactory factory, Modules module, ModuleMosaicData data) {
        super(factory, module, data);
    }

    public static ModuleMosaicData mapData(Map<?, ?> dataMap, Modules module) {
        ModuleMosaicData data = new ModuleMosaicData(module);
        if (!CommonUtils.isEmpty(dataMap)) {
            data.setSerial(CommonUtils.getMapString(dataMap, "ss", ""));
        }
        return data;
    }

}
