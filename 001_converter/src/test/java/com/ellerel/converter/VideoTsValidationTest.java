package com.ellerel.converter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;

import org.junit.jupiter.api.Test;

/**
 * The TS 100 - TS 103 rules the AUTO transfer syntax choice rests on.
 */
class VideoTsValidationTest {

    private static ConvertData video(String codecLong, String format, String profile, int level, int width, int height, double fps) {
        FileInfoData info = new FileInfoData();
        info.setVideoCodecLong(codecLong);
        info.setFormatName(format);
        info.setVideoProfile(profile);
        info.setVideoProfileLevel(level);
        info.setVideoWidth(width);
        info.setVideoHeight(height);
        info.setVideoFrameRateNum(fps);
        ConvertData data = new ConvertData();
        data.setFileInfo(info);
        return data;
    }

    private static ConvertData mpeg2(int level, int width, int height, double fps) {
        return video("MPEG-2 video", "mpeg", "Main", level, width, height, fps);
    }

    private static ConvertData h264(String format, int width, int height, double fps) {
        return video("H.264 / AVC / MPEG-4 AVC / MPEG-4 part 10", format, "High", 41, width, height, fps);
    }

    private static void audio(ConvertData data, String codecLong, int hz, int bitrate, int channels) {
        FileInfoData info = data.getFileInfo();
        info.setAudioExist(true);
        info.setAudioCodecLong(codecLong);
        info.setAudioHz(hz);
        info.setAudioBitrate(bitrate);
        info.setAudioChannels(channels);
    }

    @Test
    void ts100NtscAndPal() {
        assertTrue(VideoTsValidation.isCorrectTs100(mpeg2(8, 720, 480, 29.97), false, false));
        assertTrue(VideoTsValidation.isCorrectTs100(mpeg2(8, 720, 576, 25), false, false));
        // 576 lines are PAL only, and PAL stops below 26 fps; basic skips the frame rate
        assertFalse(VideoTsValidation.isCorrectTs100(mpeg2(8, 720, 576, 29.97), false, false));
        assertTrue(VideoTsValidation.isCorrectTs100(mpeg2(8, 720, 576, 29.97), true, false));
        assertFalse(VideoTsValidation.isCorrectTs100(mpeg2(4, 720, 576, 25), false, false));
        assertFalse(VideoTsValidation.isCorrectTs100(mpeg2(8, 1280, 720, 25), true, false));
        assertFalse(VideoTsValidation.isCorrectTs100(h264("mp4", 720, 576, 25), true, false));
    }

    @Test
    void ts101ResolutionsAndLevels() {
        assertTrue(VideoTsValidation.isCorrectTs101(mpeg2(4, 1920, 1080, 30), false, false));
        assertTrue(VideoTsValidation.isCorrectTs101(mpeg2(6, 1280, 720, 50), false, false));
        assertFalse(VideoTsValidation.isCorrectTs101(mpeg2(4, 1920, 1080, 50), false, false));
        assertTrue(VideoTsValidation.isCorrectTs101(mpeg2(4, 1920, 1080, 50), true, false));
        assertFalse(VideoTsValidation.isCorrectTs101(mpeg2(4, 1920, 1088, 30), false, false));
        assertFalse(VideoTsValidation.isCorrectTs101(mpeg2(7, 1920, 1080, 30), false, false));
    }

    @Test
    void ts102AndTs103NeedMp4HighProfile() {
        assertTrue(VideoTsValidation.isCorrectTs102(h264("mov,mp4,m4a,3gp,3g2,mj2", 320, 240, 25), false));
        assertFalse(VideoTsValidation.isCorrectTs102(h264("matroska,webm", 320, 240, 25), false));
        assertFalse(VideoTsValidation.isCorrectTs103(h264("mp4", 320, 240, 25), false, false));
        assertTrue(VideoTsValidation.isCorrectTs103(h264("mp4", 1280, 720, 60), false, false));
        assertFalse(VideoTsValidation.isCorrectTs103(h264("mp4", 1920, 1080, 50), false, false));
    }

    @Test
    void audioRules() {
        ConvertData ts100 = mpeg2(8, 720, 576, 25);
        audio(ts100, "MP3 (MPEG audio layer 3)", 44100, 320000, 2);
        assertTrue(VideoTsValidation.isCorrectTs100(ts100, false, true));
        ts100.getFileInfo().setAudioBitrate(384000);
        assertFalse(VideoTsValidation.isCorrectTs100(ts100, false, true));
        // audio is not checked unless asked for
        assertTrue(VideoTsValidation.isCorrectTs100(ts100, false, false));

        // TS 102 takes mp3, mp2 or aac; aac only at 48 kHz
        ConvertData ts102 = h264("mp4", 320, 240, 25);
        audio(ts102, "AAC (Advanced Audio Coding)", 48000, 128000, 2);
        assertTrue(VideoTsValidation.isCorrectTs102(ts102, true));
        ts102.getFileInfo().setAudioHz(44100);
        assertFalse(VideoTsValidation.isCorrectTs102(ts102, true));
        audio(ts102, "MP2 (MPEG audio layer 2)", 44100, 384000, 2);
        assertTrue(VideoTsValidation.isCorrectTs102(ts102, true));
        ts102.getFileInfo().setAudioChannels(1);
        assertFalse(VideoTsValidation.isCorrectTs102(ts102, true));
    }
}
