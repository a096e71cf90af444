/*
 * Builds one DICOM attribute set from an ordered list of modules. Each added module has its
 * specific character set kept in step with the shared BaseAttributes. validate passes the shared
 * set to each module to contribute and then to check tags, and only then requires a non-empty set
 * with a Transfer Syntax UID. The write methods hand the shared set to BaseAttributes for output,
 * optionally with a data file and a pixel VR, and clear resets the set and every module so the
 * factory can be reused.
 */
package com.ellerel.dicom.factory;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.module.BaseModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class BaseAttributeFactory {

    /**
     * Shared set that modules contribute to and are validated against; setTags replaces it without
     * touching the modules.
     */
    private BaseAttributes tags = new BaseAttributes();
    private final List<BaseModule> modules = new ArrayList<>();

    public BaseAttributes getTags() {
        return tags;
    }

    public void setTags(final BaseAttributes tags) {
        this.tags = tags;
    }

    public List<BaseModule> getModules() {
        return modules;
    }

    public void setModules(final List<BaseModule> modules) {
        // A non-empty list is appended to the current modules rather than replacing them, with
        // each element going through addModule; a null or empty list clears them.
        if (!ModuleUtils.isEmpty(modules)) {
            for (BaseModule module : modules) {
                addModule(module);
            }
        } else {
            this.modules.clear();
        }
    }

    public void addModule(final BaseModule module) {
        if (module != null) {
            // A module with its own character set overwrites the shared one, so the last such
            // module added wins; otherwise a module lacking one inherits the shared set. Null
            // modules are skipped.
            if (module.getTags().contains(Tag.SpecificCharacterSet)) {
                getTags().setSpecificCharacterSet(module.getTags().getSpecificCharacterSet().toCodes());
            } else if (getTags().contains(Tag.SpecificCharacterSet)) {
                module.getTags().setSpecificCharacterSet(getTags().getSpecificCharacterSet().toCodes());
            }
            modules.add(module);
        }
    }

    /**
     * Checks modules in add order and returns the first whose class is tClass or a subclass of
     * it; null if none.
     */
    public <T extends BaseModule> T getModule(Class<T> tClass) {
        if (!modules.isEmpty()) {
            for (BaseModule mod : modules) {
                if (tClass.isAssignableFrom(mod.getClass())) {
                    return (T) mod;
                }
            }
        }
        return null;
    }

    public void collectModuleTags() {
        if (!modules.isEmpty()) {
            modules.forEach((itrModule) -> {
                itrModule.updateWithModuleTags(tags);
            });
        }
    }

    public void clearEmptyTags() {
        if (!modules.isEmpty()) {
            modules.forEach((itrModule) -> {
                itrModule.clearEmptyTags(tags);
            });
        }
    }

    public void validate() {
        // Runs first so the emptiness and Transfer Syntax UID checks below see what the modules
        // contributed; exceptions from module validation surface before those checks.
        collectModuleTags();
        if (!modules.isEmpty()) {
            modules.forEach((itrModule) -> {
                itrModule.validate(tags);
            });
        }
        if (tags.isEmpty()) {
            throw new IODException("Empty tags list");
        }
        String tSuid = tags.getString(Tag.TransferSyntaxUID);
        // isEmpty also rejects an all-whitespace UID.
        if (ModuleUtils.isEmpty(tSuid)) {
            throw new IODException("Missing Common Transfer Syntax UID");
        }
    }

    public void writeData(final File dicomFile) {
        tags.writeData(dicomFile);
    }

    public void writeDataDirect(final File dataFile, final File dicomFile, VR vr) {
        tags.writeData(dataFile, dicomFile, vr);
    }

    public void writeData(final File dataFile, final File dicomFile, final int tag, final VR vr) {
        tags.writeData(dataFile, dicomFile, tag, vr);
    }

    public void writeDataWithOWPixels(final File dataFile, final File dicomFile) {
        tags.writeData(dataFile, dicomFile, VR.OW);
    }

    public void writeDataWithOBPixels(final File dataFile, final File dicomFile) {
        tags.writeData(dataFile, dicomFile, VR.OB);
    }

    /**
     * Tags and modules are cleared before the list is emptied, so modules still held elsewhere are
     * left reset.
     */
    public void clear() {
        tags.clear();
        if (!modules.isEmpty()) {
            modules.forEach((itr) -> {
                itr.clear();
            });
        }
        modules.clear();
    }

}
