/*
 * Decides whether probed media already fits the TS 100, TS 101, TS 102 or TS 103 rules, using the
 * FileInfoData taken from ConvertData. TS 100 and TS 101 need MPEG-2 video, while TS 102 and TS
 * 103 need MPEG-4 video in an mp4 container. Each then checks profile, level and size, frame rate
 * only when basic is false, and audio limits only when validateAudio is set and audio exists.
 * Matching uses case-insensitive substring tests and the varargs all/any helpers.
 */
package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;

import java.util.Locale;

/**
 * Checks video and audio info against TS 100 - TS 103 profile rules
 */
public final class VideoTsValidation {

    private VideoTsValidation() {
        // Util class
    }

    /**
     * Both tests must hold: the codec long name contains "MPEG-4" and the container format name
     * contains "mp4".
     */
    public static boolean isVideoMp4(ConvertData convertData) {
        FileInfoData info = convertData.getFileInfo();
        return containsInString(info.getVideoCodecLong(), "MPEG-4")
                && containsInString(info.getFormatName(), "mp4");
    }

    public static boolean isVideoMp2(ConvertData convertData) {
        FileInfoData info = convertData.getFileInfo();
        return containsInString(info.getVideoCodecLong(), "MPEG-2");
    }

    /**
     * NTSC and PAL share Main profile and level 8 and differ only in maximum height, so any size
     * that fits NTSC also fits PAL.
     */
    public static boolean isCorrectTs100(ConvertData convertData, boolean basic, boolean validateAudio) {
        if (!isVideoMp2(convertData)) {
            return false;
        }

        FileInfoData info = convertData.getFileInfo();
        boolean validNTSC = validChecklistAnd(
                containsInString(info.getVideoProfile(), "Main"),
                info.getVideoProfileLevel() == 8,
                info.getVideoHeight() <= 480 && info.getVideoWidth() <= 720);
        boolean validPAL = validChecklistAnd(
                containsInString(info.getVideoProfile(), "Main"),
                info.getVideoProfileLevel() == 8,
                info.getVideoHeight() <= 576 && info.getVideoWidth() <= 720);

        // A branch that passed on size must also pass its frame-rate window. For example, 720x480
        // at 29.97 fps passes through NTSC even though PAL fails at 26, while 720x576 at 30 fps
        // fails both.
        if (!basic) {
            if (validNTSC) {
                validNTSC = isFrameRate(info, 1, 31);
            }
            if (validPAL) {
                validPAL = isFrameRate(info, 1, 26);
            }
        }

        boolean reply = validNTSC || validPAL;
        // Files whose audio is not flagged as existing pass on video alone.
        if (reply && validateAudio && info.isAudioExist()) {
            reply = validAudioMp3(info);
        }
        return reply;
    }

    /**
     * Both bounds are exclusive: (1, 31) accepts 29.97 and 30 but not 31. A rate of 0 always
     * fails.
     */
    public static boolean isFrameRate(FileInfoData info, int from, int to) {
        return info.getVideoFrameRateNum() > from && info.getVideoFrameRateNum() < to;
    }

    /**
     * Requires an "mp3" codec long name, a 32, 44.1 or 48 kHz sample rate, at most 320000 bit/s,
     * and mono or stereo.
     */
    public static boolean validAudioMp3(FileInfoData info) {
        return validChecklistAnd(
                containsInString(info.getAudioCodecLong(), "mp3"),
                validFullRangeAudioHz(info.getAudioHz()),
                info.getAudioBitrate() <= 320000,
                info.getAudioChannels() == 1 || info.getAudioChannels() == 2);
    }

    /**
     * Size must be exactly 1920x1080 or 1280x720, with Main profile at level 4 to 6 inclusive. In
     * full mode, 1280x720 at 59.94 fps passes, but 1920x1080 at 50 fps fails the under-31 limit.
     */
    public static boolean isCorrectTs101(ConvertData convertData, boolean basic, boolean validateAudio) {
        if (!isVideoMp2(convertData)) {
            return false;
        }

        FileInfoData info = convertData.getFileInfo();

        boolean resolution1080 = isResolution(info, 1080, 1920);
        boolean resolution720 = isResolution(info, 720, 1280);

        if (!basic) {
            if (resolution1080) {
                resolution1080 = isFrameRate(info, 1, 31);
            }
            if (resolution720) {
                resolution720 = isFrameRate(info, 1, 61);
            }
        }

        boolean reply = validChecklistAnd(
                containsInString(info.getVideoProfile(), "Main"),
                info.getVideoProfileLevel() >= 4 && info.getVideoProfileLevel() <= 6)
                && validChecklistOr(resolution1080, resolution720);

        if (reply && validateAudio && info.isAudioExist()) {
            reply = validAudioMp3(info);
        }
        return reply;
    }

    public static boolean isResolution(FileInfoData info, int height, int width) {
        return info.getVideoHeight() == height && info.getVideoWidth() == width;
    }

    public static boolean validFullRangeAudioHz(int hz) {
        return hz == 32000 || hz == 44100 || hz == 48000;
    }

    /**
     * Unlike the mp3 rule, this one accepts only two channels, with a higher bitrate ceiling of
     * 384000.
     */
    public static boolean validAudioMp2(FileInfoData info) {
        return validChecklistAnd(
                containsInString(info.getAudioCodecLong(), "mp2"),
                info.getAudioBitrate() <= 384000,
                validFullRangeAudioHz(info.getAudioHz()),
                info.getAudioChannels() == 2);
    }

    /**
     * Only a 48000 Hz sample rate is accepted, with up to 640000 bit/s and up to six channels.
     */
    public static boolean validAudioAac(FileInfoData info) {
        return validChecklistAnd(
                containsInString(info.getAudioCodecLong(), "aac"),
                info.getAudioHz() == 48000,
                info.getAudioBitrate() <= 640000,
                info.getAudioChannels() <= 6);
    }

    /**
     * No size or frame-rate check is made here, only High profile at level 41. Audio may pass as
     * mp3, mp2 or aac.
     */
    public static boolean isCorrectTs102(ConvertData convertData, boolean validateAudio) {
        if (!isVideoMp4(convertData)) {
            return false;
        }

        FileInfoData info = convertData.getFileInfo();
        boolean reply = validChecklistAnd(
                containsInString(info.getVideoProfile(), "High"),
                info.getVideoProfileLevel() == 41);

        if (reply && validateAudio && info.isAudioExist()) {
            reply = validAudioMp3(info) || validAudioMp2(info) || validAudioAac(info);
        }
        return reply;
    }

    public static boolean isCorrectTs103(ConvertData convertData, boolean basic, boolean validateAudio) {
        if (!isVideoMp4(convertData)) {
            return false;
        }

        FileInfoData info = convertData.getFileInfo();

        boolean resolution1080 = isResolution(info, 1080, 1920);
        boolean resolution720 = isResolution(info, 720, 1280);

        if (!basic) {
            if (resolution1080) {
                resolution1080 = isFrameRate(info, 1, 31);
            }
            if (resolution720) {
                resolution720 = isFrameRate(info, 1, 61);
            }
        }

        boolean reply = validChecklistAnd(
                containsInString(info.getVideoProfile(), "High"),
                info.getVideoProfileLevel() == 41)
                && validChecklistOr(resolution1080, resolution720);

        if (reply && validateAudio && info.isAudioExist()) {
            reply = validAudioMp3(info) || validAudioMp2(info) || validAudioAac(info);
        }
        return reply;
    }

    /**
     * A null or empty list counts as true; a single false makes the result false.
     */
    public static boolean validChecklistAnd(boolean... list) {
        // test all is true
        if (list != null && list.length > 0) {
            for (Boolean item : list) {
                if (Boolean.FALSE.equals(item)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A non-empty list with no true item gives false, but a null or empty list gives true, the
     * same as the all-true check.
     */
    public static boolean validChecklistOr(boolean... list) {
        // test 1 is true
        if (list != null && list.length > 0) {
            for (Boolean item : list) {
                if (Boolean.TRUE.equals(item)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Both arguments must be non-null, because toLowerCase is called on each. Lowercasing follows
     * the default locale.
     */
    public static boolean containsInString(String str, String search) {
        return str.toLowerCase(Locale.getDefault()).contains(search.toLowerCase(Locale.getDefault()));
    }
}
