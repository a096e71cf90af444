/*
 * Converts one image to JPEG with ffmpeg, optionally through a filter expression, by appending
 * arguments to the source's ProcessData and running it. Success is judged only by whether the
 * output path exists afterwards.
 */
package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Language;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;

public final class ImageConvert {

    private ImageConvert() {
    }

    public static boolean convertToJpg(ConvertData sourceData, ConvertData tmpData, String rotation) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new IllegalArgumentException(Language.translate("converter.missingConvertImage", "Missing data to get convert image"));
        }
        Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);
        ProcessData procData = sourceData.getProcData();

        Ffmpeg.setFfmpegCmd(procData, filePath);

        // rotation must be non-null; an empty string skips the -vf filter, otherwise it is passed
        // in quotes as a single filter argument.
        if (!rotation.isEmpty()) {
            procData.addCmd("-vf", "\"" + rotation + "\"");
        }
        // The output path goes last so that -q 0 applies to the output.
        procData.addCmd("-q", "0").addCmd(CmdUtils.wrapPath(tmpData.getPath()));
        CmdUtils.cmd(sourceData.getProcData());
        return PathUtils.pathExist(tmpData.getPath());
    }
}
