/*
 * Builds and runs ffmpeg command lines that remux, transcode or extract a frame from a video, then
 * checks the result. Each public method validates its inputs, starts the argument list with
 * Ffmpeg.setFfmpegCmd on the source's ProcessData, appends codec, map, scale, frame-rate and audio
 * options in order, and adds the output path last before running. Stream details such as codecs,
 * size, rate and duration come from each ConvertData's FileInfoData. Every method except
 * videoToImage runs through convert, which keeps the output only if the duration checks in
 * testVideoDuration pass and deletes it otherwise.
 */
package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoConvert {

    private static final Logger LOG = LoggerFactory.getLogger(VideoConvert.class);

    private static final String QSCALE_V = "-qscale:v";

    private VideoConvert() {
    }

    /**
     * Returns false and deletes the output when its duration truncates below 1, when it is more
     * than 10 whole units shorter than the source, or when reading either duration throws; both
     * durations are cast to int before comparing. Example: source 125.9 becomes 125, output 114.5
     * becomes 114, and the gap of 11 exceeds 10, so the file is removed.
     */
    private static boolean testVideoDuration(ConvertData tmpData, ConvertData sourceData) {
        boolean result = true;
        try {
            // Waits until the output is no longer held before its info is read.
            PathUtils.waitFileFree(tmpData.getPath());
            int convertedDuration = (int) tmpData.getFileInfo().getVideoDuration();

            if (convertedDuration < 1) {
                PathUtils.deletePath(tmpData.getPath());
                LOG.error("Remove - converted file is to short: {}, convert info:{}", convertedDuration, sourceData);
                result = false;
            } else {
                int sourceDuration = (int) sourceData.getFileInfo().getVideoDuration();

                LOG.trace("Video durations: {} == {}, convert info:{}", sourceDuration, convertedDuration, sourceData);

                if (sourceDuration - convertedDuration > 10) {
                    PathUtils.deletePath(tmpData.getPath());
                    LOG.error("Remove - not all file was converted:{} != {}, convert info:{}", sourceDuration, convertedDuration, sourceData);
                    result = false;
                }
            }
        } catch (Exception e) {
            PathUtils.deletePath(tmpData.getPath());
            LOG.error("Remove - something went wrong:{}, convert info:{}", tmpData, sourceData, e);
            result = false;
        }
        return result;
    }

    /**
     * Adds no audio options when the source has no audio. A source codec matching any supported
     * name is kept as the -c:a value; otherwise the first list entry is used, so callers must pass
     * a non-empty list. Example: with [mp3], a source codec matching no entry is encoded as mp3,
     * and bitrate, rate and channels are then clamped for mp3.
     */
    private static void setFfmpegAudioCmd(ProcessData procData, List<String> supportedCodec, FileInfoData info) {
        if (!info.isAudioExist()) {
            return;
        }
        String acodec = info.getAudioCodec();
        boolean found = false;
        for (String codec : supportedCodec) {
            if (VideoTsValidation.containsInString(codec, acodec)) {
                found = true;
                break;
            }
        }

        if (!found) {
            acodec = supportedCodec.get(0);
        }
        procData.addCmd("-c:a", acodec).
                addCmd("-b:a", getAudioBitrate(acodec, info)).
                addCmd("-ar", getAudioHz(acodec, info)).
                addCmd("-ac", getAudioChannels(acodec, info));
    }

    /**
     * Video and audio are mapped from input 0 only when the source reports a codec for them, so a
     * source lacking a stream gets no -map for it.
     */
    private static void setMapAudioVideo(ProcessData procData, FileInfoData info) {
        procData.addCmd("-ignore_unknown");
        if (!info.getVideoCodec().isEmpty()) {
            procData.addCmd("-map", "0:v");
        }
        if (info.isAudioExist() && !info.getAudioCodec().isEmpty()) {
            procData.addCmd("-map", "0:a");
        }
    }

    /**
     * Shared H.264 video settings; maxBitRate is the only value callers vary, for example 200000
     * for Ts102 and 14000000 for Ts103.
     */
    private static void setFfmpegMp4VideoCmd(ProcessData procData, int maxBitRate) {
        procData.addCmd("-c:v", "libx264").
                addCmd(QSCALE_V, "8").
                addCmd("-maxrate:v", Integer.toString(maxBitRate)).
                addCmd("-profile:v", "high").
                addCmd("-pix_fmt", "yuv420p").
                addCmd("-level", "4.1");
    }

    /**
     * Writes a single frame of the source to tmpData's path and reports success by the output's
     * existence alone, without the duration check. position and format are applied only when
     * position is above 0 and format is non-empty, making ffmpeg skip that many bytes and use that
     * demuxer.
     */
    public static boolean videoToImage(ConvertData sourceData, ConvertData tmpData, long position, String format) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new IllegalArgumentException(Language.translate("converter.missingVideoToGetImage", "Missing data to get image from video"));
        }
        Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);
        ProcessData procData = sourceData.getProcData();

        Ffmpeg.setFfmpegCmd(procData, filePath);
        if (position > 0 && !Common.isEmpty(format)) {
            // input options: before the "-i" and path that setFfmpegCmd put last
            procData.getCmd().addAll(procData.getCmd().size() - 2, Arrays.asList("-skip_initial_bytes", Long.toString(position), "-f", format));
        }
        procData.addCmd("-vframes", "1", CmdUtils.wrapPath(tmpData.getPath()));
        CmdUtils.cmd(sourceData.getProcData());
        return PathUtils.pathExist(tmpData.getPath());
    }

    /**
     * Remuxes without re-encoding and moves the MP4 index to the front with faststart, then
     * applies the same duration check as the transcoders.
     */
    public static boolean optimiseVideo(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new IllegalArgumentException(Language.translate("converter.missingVideoToOptimise", "Missing data to optimise"));
        }
        Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);
        ProcessData procData = sourceData.getProcData();

        Ffmpeg.setFfmpegCmd(procData, filePath);
        setMapAudioVideo(procData, sourceData.getFileInfo());

        procData.addCmd("-c", "copy").
                addCmd("-movflags", "faststart").
                addCmd(CmdUtils.wrapPath(tmpData.getPath()));

        return convert(sourceData, tmpData, "Optimise");
    }

    /**
     * Starts from the source bitrate, or 320000 when unknown, then caps it per codec: aac at
     * 640000, mp2 at 384000, mp3 at 320000, while other codecs keep the value. Example: mp3 with a
     * 448000 source gives 320000; aac with 0 gives 320000.
     */
    private static String getAudioBitrate(String acodec, FileInfoData info) {
        int ba = info.getAudioBitrate();
        if (ba <= 0) {
            ba = 320000;
        }
        if (VideoTsValidation.containsInString(acodec, "aac") && ba > 640000) {
            ba = 640000;
        }
        if (VideoTsValidation.containsInString(acodec, "mp2") && ba > 384000) {
            ba = 384000;
        }
        if (VideoTsValidation.containsInString(acodec, "mp3") && ba > 320000) {
            ba = 320000;
        }
        return Integer.toString(ba);
    }

    /**
     * aac always gets 48000; mp2 and mp3 keep the source rate only when validFullRangeAudioHz
     * accepts it; other codecs keep the source rate, with 48000 used when it is unknown.
     */
    private static String getAudioHz(String acodec, FileInfoData info) {
        int ar = info.getAudioHz();
        if (ar <= 0) {
            ar = 48000;
        }
        if (VideoTsValidation.containsInString(acodec, "aac") && ar != 48000) {
            ar = 48000;
        }
        if (VideoTsValidation.containsInString(acodec, "mp2") || VideoTsValidation.containsInString(acodec, "mp3")) {
            if (!VideoTsValidation.validFullRangeAudioHz(ar)) {
                ar = 48000;
            }
        }
        return Integer.toString(ar);
    }

    /**
     * Defaults to 2 when unknown; aac allows up to 6, mp2 is forced to exactly 2 and mp3 to at
     * most 2. Example: an 8-channel source gives 6 for aac and 2 for mp3, while a mono source
     * stays 1 for mp3 but becomes 2 for mp2.
     */
    private static String getAudioChannels(String acodec, FileInfoData info) {
        int ac = info.getAudioChannels();
        if (ac <= 0) {
            ac = 2;
        }
        if (acodec.contains("aac") && ac > 6) {
            ac = 6;
        }
        if (acodec.contains("mp2") && ac != 2) {
            ac = 2;
        }
        if (acodec.contains("mp3") && ac > 2) {
            ac = 2;
        }
        return Integer.toString(ac);
    }

    // Picks a supported rate within +-1 of the source, else the first lower one, else the source rate
    private static double getFrameRate(double frameRate, List<Integer> frameRateRanges) {

        // Example with [60, 50, 30, 25]: 29.97 lies between 29 and 31 and gives 30; 40 matches
        // nothing nearby and the loop returns 30, the first entry not above it; 20 is below every
        // entry and stays 20. The loop relies on descending lists, as every caller passes.
        double foundFrameRate = frameRateRanges
                .stream()
                .filter(item -> frameRate > (item - 1) && frameRate < (item + 1))
                .findFirst()
                .orElse(0);

        if (foundFrameRate > 0) {
            return foundFrameRate;
        }
        for (Integer item : frameRateRanges) {
            if (frameRate >= item) {
                return item;
            }
        }

        // Only a zero or negative source rate reaches this point, taking the last, lowest entry;
        // with the list above, 0 gives 25.
        if (frameRate <= 0) {
            return frameRateRanges.get(frameRateRanges.size() - 1);
        }
        return frameRate;
    }

    /**
     * Transcodes to MPEG-2 with a DVD target chosen from the source: a rate passing the 24 to 26
     * check picks PAL, 28 to 31 picks NTSC, and any other rate falls back to height, where 576 or
     * more means PAL. Example: 50 fps at 720x576 matches neither range and becomes pal-dvd.
     */
    public static boolean convertToMpeg2Ts100(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new IllegalArgumentException(Language.translate("converter.missingVideoToConvertMpeg2Ts100", "Missing data to convert Mpeg2Ts100"));
        }
        Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);
        FileInfoData info = sourceData.getFileInfo();
        ProcessData procData = sourceData.getProcData();

        Ffmpeg.setFfmpegCmd(procData, filePath);
        // -target is added without its value; the branch below supplies it, so nothing may be
        // appended in between.
        procData.addCmd("-c:v", "mpeg2video", QSCALE_V, "8", "-target");

        if (VideoTsValidation.isFrameRate(info, 24, 26)) {
            procData.addCmd("pal-dvd");
        } else if (VideoTsValidation.isFrameRate(info, 28, 31)) {
            procData.addCmd("ntsc-dvd");
        } else if (info.getVideoHeight() >= 576) {
            procData.addCmd("pal-dvd");
        } else {
            procData.addCmd("ntsc-dvd");
        }

        return convertWithMp3(sourceData, tmpData, "Mpeg2Ts100");
    }

    /**
     * Transcodes to MPEG-2 at 1920x1080 or 1280x720 with rates from [30, 25] or [60, 50, 30, 25],
     * then adds mp3 audio, the maps and the output through convertWithMp3.
     */
    public static boolean convertToMpeg2Ts101(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new IllegalArgumentException("Missing data to convert Mpeg2Ts101");
        }
        Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);
        ProcessData procData = sourceData.getProcData();

        Ffmpeg.setFfmpegCmd(procData, filePath);
        procData.addCmd("-c:v", "mpeg2video", QSCALE_V, "8");

        set1080And720ScaleFrameRate(procData, sourceData.getFileInfo(), Arrays.asList(30, 25), Arrays.asList(60, 50, 30, 25));

        return convertWithMp3(sourceData, tmpData, "Mpeg2Ts101");
    }

    /**
     * Only a source exactly 1920x1080, or one larger in both dimensions and scaled down to it,
     * counts as full HD; any other size except exactly 1280x720 is scaled to 1280x720. Example:
     * 3840x2160 scales to 1080 and uses the 1080 rate list; 2560x1080 is not taller than 1080, so
     * it is scaled to 720.
     */
    private static void set1080And720ScaleFrameRate(ProcessData procData, FileInfoData info, List<Integer> frameRateRanges1080, List<Integer> frameRateRanges720) {
        boolean isFullHd = info.getVideoHeight() == 1080 && info.getVideoWidth() == 1920;

        if (info.getVideoHeight() > 1080 && info.getVideoWidth() > 1920) {
            procData.addCmd("-vf", "scale=1920:1080");
            isFullHd = true;
        } else if (!isFullHd && (info.getVideoHeight() != 720 || info.getVideoWidth() != 1280)) {
            procData.addCmd("-vf", "scale=1280:720");
        }
        if (isFullHd) {
            // Double.toString gives values such as 30.0, which ffmpeg takes as the output rate.
            procData.addCmd("-r", Double.toString(getFrameRate(info.getVideoFrameRateNum(), frameRateRanges1080)));
        } else {
            procData.addCmd("-r", Double.toString(getFrameRate(info.getVideoFrameRateNum(), frameRateRanges720)));
        }
    }

    /**
     * Restricting the list to mp3 means any source audio not matching mp3 is re-encoded to mp3.
     * Audio options and maps come after the caller's video options and before the output path,
     * which must stay last.
     */
    private static boolean convertWithMp3(ConvertData sourceData, ConvertData tmpData, String name) {
        setFfmpegAudioCmd(sourceData.getProcData(), Collections.singletonList("mp3"), sourceData.getFileInfo());
        setMapAudioVideo(sourceData.getProcData(), sourceData.getFileInfo());

        sourceData.getProcData().addCmd(CmdUtils.wrapPath(tmpData.getPath()));

        return convert(sourceData, tmpData, name);
    }

    /**
     * Transcodes to H.264 capped at 200000 without scaling, snapping the rate to [60, 50, 30, 25,
     * 24]; audio stays aac or mp3 when the source already matches one, else becomes aac.
     */
    public static boolean convertToMpeg4Ts102(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new IllegalArgumentException(Language.translate("converter.missingVideoToConvertMpeg4Ts102", "Missing data to convert Mpeg4Ts102"));
        }
        Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);
        FileInfoData info = sourceData.getFileInfo();
        ProcessData procData = sourceData.getProcData();

        Ffmpeg.setFfmpegCmd(procData, filePath);
        setFfmpegMp4VideoCmd(procData, 200000);
        setMapAudioVideo(procData, info);

        procData.addCmd("-r", Double.toString(getFrameRate(info.getVideoFrameRateNum(), Arrays.asList(60, 50, 30, 25, 24))));

        setFfmpegAudioCmd(procData, Arrays.asList("aac", "mp3"), info);
        setPreset(procData, "fast");

        procData.addCmd(CmdUtils.wrapPath(tmpData.getPath()));

        return convert(sourceData, tmpData, "Mpeg4Ts102");
    }

    /**
     * Like convertToMpeg4Ts102 but capped at 14000000 and scaled to 1080 or 720; full HD output
     * gets 24 for any source rate above 23, and 720 output snaps to [60, 50, 24].
     */
    public static boolean convertToMpeg4Ts103(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new IllegalArgumentException(Language.translate("converter.missingVideoToConvertMpeg4Ts103", "Missing data to convert Mpeg4Ts103"));
        }
        Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);
        FileInfoData info = sourceData.getFileInfo();
        ProcessData procData = sourceData.getProcData();

        Ffmpeg.setFfmpegCmd(procData, filePath);
        setFfmpegMp4VideoCmd(procData, 14000000);
        setMapAudioVideo(procData, info);

        set1080And720ScaleFrameRate(procData, info, Collections.singletonList(24), Arrays.asList(60, 50, 24));

        setFfmpegAudioCmd(procData, Arrays.asList("aac", "mp3"), info);
        setPreset(procData, "fast");

        procData.addCmd(CmdUtils.wrapPath(tmpData.getPath()));

        return convert(sourceData, tmpData, "Mpeg4Ts103");
    }

    /**
     * -threads 0 leaves the thread count to ffmpeg; faststart moves the MP4 index to the front of
     * the file.
     */
    private static void setPreset(ProcessData procData, String preset) {
        procData.addCmd("-preset", preset, "-threads", "0", "-movflags", "faststart");
    }

    /**
     * Fastest H.264 path with the ultrafast preset and a 12000000 cap. Sources at least 480 high
     * or 720 wide are scaled to height 720, with ffmpeg picking an even width that keeps the
     * aspect, so 640x480 becomes 960x720. Rates above 30 are limited to 30, while others keep
     * theirs.
     */
    public static boolean convertQuickToMpeg4(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new IllegalArgumentException(Language.translate("converter.missingVideoToConvertMpeg2ToMpeg4", "Missing data to convert Mpeg2ToMpeg4"));
        }
        Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);
        FileInfoData info = sourceData.getFileInfo();
        ProcessData procData = sourceData.getProcData();

        Ffmpeg.setFfmpegCmd(procData, filePath);
        setFfmpegMp4VideoCmd(procData, 12000000);
        setMapAudioVideo(procData, info);

        int videoHeight = info.getVideoHeight();
        int videoWidth = info.getVideoWidth();

        if (videoHeight >= 480 || videoWidth >= 720) {
            procData.addCmd("-vf", "scale=-2:720");
        }
        if (info.getVideoFrameRateNum() > 30.0) {
            procData.addCmd("-r", "30");
        }
        setFfmpegAudioCmd(procData, Arrays.asList("aac", "mp3"), info);
        setPreset(procData, "ultrafast");

        procData.addCmd(CmdUtils.wrapPath(tmpData.getPath()));

        return convert(sourceData, tmpData, "QuickToMpeg4");
    }

    /**
     * Runs the accumulated command, then returns false if no output file appeared, else the
     * outcome of testVideoDuration, which deletes the output when it fails.
     */
    private static boolean convert(ConvertData sourceData, ConvertData tmpData, String name) {
        CmdUtils.cmd(sourceData.getProcData());
        if (LOG.isDebugEnabled()) {
            LOG.debug("{}, {}", name, sourceData.getProcData());
        }

        if (PathUtils.pathExist(tmpData.getPath())) {
            return testVideoDuration(tmpData, sourceData);
        }
        return false;
    }
}
