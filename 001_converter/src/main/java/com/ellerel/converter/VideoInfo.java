package com.ellerel.converter;

import com.ellerel.converter.types.FileInfoData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video read info service
 */
public final class VideoInfo {
    private static final Logger LOG = LoggerFactory.getLogger(VideoInfo.class);

    private static final Pattern splitPatternDuration = Pattern.compile("[\\r\\n]+");
    private static final String DURATION = "duration";
    private static final String BIT_RATE = "bit_rate";

    private VideoInfo() {
        // Util class
    }

    /**
     * Check if video is optimized
     * video file should have moov before mdat
     * @param file input path
     * @return true if video is optimized
     */
    public static boolean isVideoOptimised(Path file) {
        return isVideoOptimised(file, 0, "");
    }

    /**
     * Offset and format are added only together. A positive offset with an empty format, or a
     * format with offset 0, adds nothing.
     */
    private static void addPositionFormat(ProcessData procData, long startPosition, String format) {
        // get fragment position for ffmpeg to read metadata
        if (startPosition > 0 && !Common.isEmpty(format)) {
            procData.addCmd(
                    "-skip_initial_bytes", Long.toString(startPosition), "-f", format);
        }
    }

    /**
     * Check if video is optimized
     * video file should have moov before mdat
     * @param file input path
     * @param startPosition video file start read position
     * @param format video file file format
     * @return true if video is optimized
     */
    public static boolean isVideoOptimised(Path file, long startPosition, String format) {
        boolean optimised = false;
        if (Common.isEmpty(file)) {
            return optimised;
        }

        ProcessData procData = new ProcessData(Ffmpeg.getInfoTimeout());

        procData
                .addCmd(CmdUtils.wrapPath(Ffmpeg.getFfprobePath()));
        // These input options must come before the input path, because ffprobe applies them to the
        // next input.
        addPositionFormat(procData, startPosition, format);
        procData
                .addCmd(CmdUtils.wrapPathEscapeSpaces(file.toAbsolutePath()))
                .addCmd("-v", "trace", "2>&1");
        // The command contains a pipe, so it runs as one shell line. On Windows it is filtered
        // with findstr. Elsewhere the parts are joined with spaces and filtered with grep.
        if (CmdUtils.OS_WINDOWS) {
            procData.addCmd("|findstr", "/c:\"mdat\"", "/c:\"moov\"");
            procData.setCmd(CmdUtils.wrapCmd(procData.getCmd()));
        } else {
            procData.addCmd("|", "grep", "'mdat\\|moov'");
            procData.setCmd(CmdUtils.wrapCmd(String.join(" ", procData.getCmd())));
        }

        try {
            CmdUtils.cmd(procData);
            String out = procData.getStdOut();
            if (!out.isEmpty()) {
                // ffprobe's trace log lists atoms in the order it scans them, so the first index
                // of each type shows which came first. If there is no mdat, the file counts as
                // optimised.
                int mdat = out.indexOf("type:'mdat'");
                int moov = out.indexOf("type:'moov'");
                // Check whether moov atom is scanned before mdat atom
                optimised = (mdat == -1 || (moov != -1 && moov < mdat));
            }
            LOG.trace("Is optimised video:{} = {}", procData, optimised);
        } catch (Exception e) {
            // Ignore return false
            LOG.error("Failed to check video optimised:{}", procData, e);
        }

        return optimised;
    }

    /**
     * Get video duration
     * @param file - video file
     * @return duration in seconds, or 0 if not detected
     */
    public static Double getVideoDuration(final Path file) {
        return getVideoDuration(file, 0, "");
    }

    /**
     * Get video duration by start position in file
     * @param file - video file
     * @param startPosition video file start read position
     * @param format video file file format
     * @return duration in seconds, or 0 if not detected
     */
    public static Double getVideoDuration(final Path file, long startPosition, String format) {
        if (file == null || file.toString().isEmpty()) {
            return 0.0;
        }

        ProcessData procData = new ProcessData(Ffmpeg.getInfoTimeout());
        procData
                .addCmd(CmdUtils.wrapPath(Ffmpeg.getFfprobePath()));
        addPositionFormat(procData, startPosition, format);
        procData
                .addCmd("-i", CmdUtils.wrapPath(file.toAbsolutePath()))
                .addCmd("-v", "quiet", "-select_streams", "v:0", "-show_entries")
                .addCmd("stream=duration", "-of", "default=noprint_wrappers=1:nokey=1");

        try {
            CmdUtils.cmd(procData);
            String out = procData.getStdOut();
            LOG.debug("Video duration out:{} {}", file, out);
            if (!out.isEmpty()) {
                // ffprobe prints one value per line. Only the first non-empty line is used, e.g.
                // "12.48\n" gives 12.48.
                return getDouble(splitPatternDuration.split(out));
            }
        } catch (Exception e) {
            LOG.error("Failed to get video duration:{}", file, e);
        }

        return 0.0;
    }

    /**
     * Returns 0 when the array is empty or every entry is empty.
     */
    private static double getDouble(String[] lines) {
        if (lines.length > 0) {
            for (String line : lines) {
                if (!line.isEmpty()) {
                    return Common.getDouble(line);
                }
            }
        }
        return 0;
    }

    /**
     * Get info about file size and tracks
     * @param file input path
     * @return FileInfoData
     */
    public static FileInfoData getInfo(Path file) {
        // A missing file returns empty info without running ffprobe.
        if (!PathUtils.pathExist(file)) {
            return new FileInfoData();
        }

        ProcessData procData = new ProcessData(Ffmpeg.getInfoTimeout());
        procData
                .addCmd(CmdUtils.wrapPath(Ffmpeg.getFfprobePath()));
        procData.addCmd("-v", "quiet", "-print_format", "json",
                "-show_format", "-show_streams", CmdUtils.wrapPath(file));

        try {
            String output = CmdUtils.cmdResult(procData);
            LOG.trace("Out:{}", procData);
            FileInfoData reply = parseInfo(ObjectUtils.parseJsonMap(output));
            // The untouched JSON is kept next to the parsed fields.
            reply.setRawInfo(output);
            LOG.debug("File:{}, {}", file, reply);
            return reply;
        } catch (Exception e) {
            LOG.error("Fails to read info:{}", file, e);
        }
        return new FileInfoData();
    }

    private static FileInfoData parseInfo(Map<String, Object> data) {
        FileInfoData info = new FileInfoData();
        // Without a "streams" entry, even the container fields are not read and all defaults are
        // returned.
        if (Common.isEmpty(data) || !data.containsKey("streams")) {
            return info;
        }

        Map<String, Object> format = (Map<String, Object>) data.getOrDefault("format", new HashMap<String, Object>(0));
        List<Map<String, Object>> streams = (List<Map<String, Object>>) data.get("streams");
        if (!Common.isEmpty(streams)) {
            // Setters overwrite, so with several video or audio streams the last one of each type
            // wins.
            streams.forEach(item -> setVideoAudioInfo(info, item));
        }

        int formatBitrate = Common.getMapIntValue(format, BIT_RATE);
        // A missing stream bitrate, or one above the container total, is replaced by the container
        // total minus audio. For example, format 1200000 and audio 128000 give a video bitrate of
        // 1072000. Without a container total the stream bitrate stays.
        if (formatBitrate > 0 && (info.getVideoBitrate() < 1 || info.getVideoBitrate() > formatBitrate)) {
            info.setVideoBitrate(formatBitrate - info.getAudioBitrate());
        }

        // Stream duration is missing or under one second, so the container duration is used.
        if (info.getVideoDuration() < 1) {
            info.setVideoDuration(Common.getMapDoubleValue(format, DURATION));
        }

        info.setFileSize(Common.getMapLongValue(format, "size"));
        info.setFormatName(Common.getMapStringValue(format, "format_name"));
        info.setFormatLongName(Common.getMapStringValue(format, "format_long_name"));
        Map<String, Object> tags = (Map<String, Object>) Common.getMapObject(format, "tags");
        if (tags != null) {
            // Stored as "major_brand,minor_version,compatible_brands".
            info.setFormatTag(Common.getString(tags.get("major_brand")) + "," + Common.getString(tags.get("minor_version")) + ","
                    + Common.getString(tags.get("compatible_brands")));
        }
        return info;
    }

    private static void setVideoAudioInfo(FileInfoData info, Map<String, Object> item) {
        String codecsType = Common.getMapStringValue(item, "codec_type");
        String codecName = Common.getMapStringValue(item, "codec_name");
        if ("video".equalsIgnoreCase(codecsType)) {
            info.setVideoProfile(Common.getMapStringValue(item, "profile"));
            info.setVideoProfileLevel(Common.getMapIntValue(item, "level"));
            info.setVideoCodec(codecName);
            info.setVideoCodecLong(Common.getMapStringValue(item, "codec_long_name"));
            info.setVideoBitrate(Common.getMapIntValue(item, BIT_RATE));
            info.setVideoDuration(Common.getMapDoubleValue(item, DURATION));
            info.setVideoWidth(Common.getMapIntValue(item, "width"));
            info.setVideoHeight(Common.getMapIntValue(item, "height"));
            setVideoFrameRate(info, item);
        } else if ("audio".equalsIgnoreCase(codecsType)) {
            info.setAudioCodec(codecName);
            info.setAudioCodecLong(Common.getMapStringValue(item, "codec_long_name"));
            info.setAudioHz(Common.getMapIntValue(item, "sample_rate"));
            info.setAudioBitrate(Common.getMapIntValue(item, BIT_RATE));
            info.setAudioDuration(Common.getMapDoubleValue(item, DURATION));
            info.setAudioChannels(Common.getMapIntValue(item, "channels"));
            // Audio counts as present only when both its duration and its bitrate are positive.
            // Otherwise the data is marked unclean.
            info.setAudioExist(info.getAudioDuration() > 0 && info.getAudioBitrate() > 0);
            if (!info.isAudioExist()) {
                info.setCleanData(false);
            }
        } else if (!"dvd_nav_packet".equals(codecName) && !"0x00aa".equals(Common.getMapStringValue(item, "codec_tag"))) {
            info.setCleanData(false);
        }
    }

    /**
     * r_frame_rate is preferred and avg_frame_rate is the fallback. If neither is positive, the
     * text is cleared and the number is 0.
     */
    private static void setVideoFrameRate(FileInfoData info, Map<String, Object> item) {
        String rate = Common.getMapStringValue(item, "r_frame_rate");
        double rateNumber = parseFraction(rate);
        if (rateNumber <= 0) {
            rate = Common.getMapStringValue(item, "avg_frame_rate");
            rateNumber = parseFraction(rate);
            if (rateNumber <= 0) {
                rate = "";
                rateNumber = 0;
            }
        }
        info.setVideoFrameRate(rate);
        info.setVideoFrameRateNum(rateNumber);
    }

    /**
     * Accepts "num/den" or a plain number, e.g. "30000/1001" gives about 29.97 and "25" gives 25.
     * A zero denominator, as in ffprobe's "0/0" for an unknown rate, gives 0.
     */
    private static double parseFraction(String data) {
        if (data.isEmpty()) {
            return 0;
        }
        String[] parts = data.split("/");
        if (parts.length > 1) {
            double den = Common.getDouble(parts[1]);
            return den == 0 ? 0 : Common.getDouble(parts[0]) / den;
        }
        return Common.getDouble(parts[0]);
    }
}
