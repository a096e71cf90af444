package com.ellerel.license.modules.types;

import com.ellerel.license.modules.Modules;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ModuleMosaicData extends BaseModuleData {
    private String serial = "";

    public ModuleMosaicData(Modules module) {
        super(module);
    }
}
