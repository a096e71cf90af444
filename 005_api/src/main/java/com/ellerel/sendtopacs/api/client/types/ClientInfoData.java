/*
 * Carries client-facing setup: license, working and temp paths, supported file extensions per
 * media kind, supported video transfer syntaxes, model lists and about info. Lombok generates the
 * remaining accessors and toString, while the three path getters are written by hand to pass their
 * fields through Common.getString.
 */
package com.ellerel.sendtopacs.api.client.types;

import com.ellerel.sendtopacs.api.license.types.InfoData;
import com.ellerel.sendtopacs.api.settings.types.VideoTsData;
import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ClientInfoData  {
    private String licPath;
    private String workingDir;
    private String tempDir;
    /**
     * Collections start as empty instances, so their getters return null only after a setter has
     * stored null.
     */
    private Set<String> supportImageFileExt = new HashSet<>();
    private Set<String> supportVideoFileExt = new HashSet<>();
    private Set<String> supportPdfFileExt = new HashSet<>();
    private Set<String> supportArchiveFileExt = new HashSet<>();
    private Set<String> supportDICOMFileExt = new HashSet<>();
    private List<VideoTsData> supportVideoTs = new ArrayList<>();
    private List<String> rootModels = new ArrayList<>();
    private List<String> modelLevels = new ArrayList<>();
    private InfoData about;

    public String getLicPath() {
        return Common.getString(licPath);
    }

    public String getWorkingDir() {
        return Common.getString(workingDir);
    }

    public String getTempDir() {
        return Common.getString(tempDir);
    }
}
