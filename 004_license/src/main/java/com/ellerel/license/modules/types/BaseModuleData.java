package com.ellerel.license.modules.types;

import com.ellerel.license.modules.Modules;

import lombok.Getter;
import lombok.ToString;

/**
 * Data of one enabled license module, as reported in the license info.
 */
@Getter
@ToString
public class BaseModuleData {
    private final int id;
    private final String name;

    public BaseModuleData(Modules module) {
        this.id = module.getId();
        this.name = module.getName();
    }
}
