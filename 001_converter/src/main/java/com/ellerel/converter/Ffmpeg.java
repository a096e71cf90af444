/*
 * Holds process-wide static settings for invoking ffmpeg and ffprobe and builds the common start
 * of every ffmpeg command line. setFfmpegDirectoryPath must run first, because until then both
 * path getters return null. On Windows it resolves the .exe files inside the given directory and
 * throws if either is absent; elsewhere it uses the bare command names and ignores the argument.
 * setFfmpegCmd writes the executable, a log level mapped from this class's SLF4J logger and the
 * input file, and the converters append their own options after it.
 */
package com.ellerel.converter;

import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Language;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Ffmpeg {

    private static final Logger LOG = LoggerFactory.getLogger(Ffmpeg.class);

    private static Path ffprobePath;
    private static Path ffmpegPath;
    /**
     * Read through getInfoTimeout, which replaces any value below 1 with 10 and stores that back.
     */
    private static int infoTimeout = 10;

    private Ffmpeg() {
    }

    public static void setFfmpegDirectoryPath(Path ffmpegDir) {
        // Off Windows the directory is ignored, even when null, and no existence check is made on
        // the bare names.
        if (!CmdUtils.OS_WINDOWS) {
            ffmpegPath = Paths.get("ffmpeg");
            ffprobePath = Paths.get("ffprobe");
            return;
        }

        if (ffmpegDir == null) {
            throw new IllegalArgumentException(Language.translate("converter.missingFfmpeg", "Missing Ffmpeg path"));
        }
        ffmpegPath = ffmpegDir.resolve("ffmpeg.exe");
        ffprobePath = ffmpegDir.resolve("ffprobe.exe");
        if (!PathUtils.pathExist(ffmpegPath)) {
            throw new IllegalArgumentException(Language.translate("converter.ffmpegNotValis", "Ffmpeg path is not valid %s", ffmpegPath));
        }
        if (!PathUtils.pathExist(ffprobePath)) {
            throw new IllegalArgumentException(Language.translate("converter.ffprobeNotValid", "Ffprobe path is not valid %s", ffprobePath));
        }
    }

    public static int getInfoTimeout() {
        if (infoTimeout < 1) {
            infoTimeout = 10;
        }
        return infoTimeout;
    }

    public static void setInfoTimeout(int infoTimeout) {
        Ffmpeg.infoTimeout = infoTimeout;
    }

    public static Path getFfmpegPath() {
        return ffmpegPath;
    }

    public static Path getFfprobePath() {
        return ffprobePath;
    }

    public static String getLogLevel() {
        // Later entries overwrite earlier ones, so the most verbose enabled level wins
        Map<Boolean, String> levels = new HashMap<>(2);
        levels.put(LOG.isErrorEnabled(), "error");
        levels.put(LOG.isWarnEnabled(), "warning");
        levels.put(LOG.isInfoEnabled(), "info");
        levels.put(LOG.isDebugEnabled(), "verbose");

        // The map holds at most the keys true and false, so with no level enabled there is no true
        // key and the result falls back to quiet; for example, info enabled and debug off leaves
        // info under true.
        String value = levels.get(true);
        if (value == null) {
            value = "quiet";
        }
        return value;
    }

    public static void setFfmpegCmd(ProcessData procData, Path filePath) {
        // The input path is always the last argument here, which videoToImage relies on when it
        // inserts input options; -y lets ffmpeg overwrite an existing output file.
        procData.addCmd(CmdUtils.wrapPath(getFfmpegPath()), "-v", getLogLevel(), "-hide_banner", "-y", "-i", CmdUtils.wrapPath(filePath));
    }
}
