/*
 * Static guard helpers for the converters: pathDoNotExist and tempPathDoNotExist throw
 * IllegalArgumentException with a translated message when the given path is absent, and isEmpty
 * reports whether either ConvertData argument is null.
 */
package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.utils.Language;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;

public final class CommonCheck {

    private CommonCheck() {
    }

    public static void pathDoNotExist(Path filePath) {
        if (!PathUtils.pathExist(filePath)) {
            throw new IllegalArgumentException(Language.translate("converter.fileDoNotExist", "File do not exist %s", filePath));
        }
    }

    public static void tempPathDoNotExist(Path tempPath) {
        if (!PathUtils.pathExist(tempPath)) {
            throw new IllegalArgumentException(Language.translate("converter.tempDoNotExist", "Temp path do not exist %s", tempPath));
        }
    }

    /**
     * True when either argument is null; every converter throws on true before touching any path.
     */
    public static boolean isEmpty(ConvertData sourceData, ConvertData tmpData) {
        return sourceData == null || tmpData == null;
    }
}
