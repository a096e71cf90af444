/*
 * Runs the converter jobs against the ffmpeg and ffprobe found on PATH and checks their results by
 * reading the output back through VideoInfo, ImageIO and the VideoTsValidation checks. makeVideo
 * runs once before any test and writes a shared 2 s clip into a static temporary directory. Most
 * tests read that clip and write their output there under names of their own, so they do not
 * overwrite each other's files. Some tests first make extra input with the ffmpeg helper.
 * optimiseMovesMoovBeforeMdat relies on the shared clip staying unoptimised, so no test may
 * rewrite it in place.
 */
package com.ellerel.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The converter jobs with the real ffmpeg / ffprobe of the machine, on a 2 s clip made here.
 */
class ConverterJobsTest {

    @TempDir
    static Path dir;

    // a space in the name: paths must reach ffmpeg and the shell line of isVideoOptimised whole
    private static Path video;

    @BeforeAll
    static void makeVideo() throws Exception {
        // as the program does at start: on Linux ffmpeg / ffprobe come from PATH
        Ffmpeg.setFfmpegDirectoryPath(null);
        video = dir.resolve("my clip.mp4");
        // Both inputs come from lavfi generators: a 320x240 test pattern at 25 fps and a 44100 Hz
        // sine tone, each 2 s long. These are the values that videoInfo asserts, so changing one
        // of them here means changing the matching assertion too.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=duration=2:sample_rate=44100",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video.toString());
    }

    private static void ffmpeg(String... args) throws Exception {
        // -v error limits ffmpeg to printing errors, and -y lets it overwrite an output file that
        // is already there.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        // inheritIO sends ffmpeg's output to the test console, so no pipe is left unread that
        // could fill up and stall the process.
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        // When waitFor times out it returns false and the && skips exitValue, which throws on a
        // process that is still running.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, "ffmpeg made no test input");
    }

    @Test
    void imageToJpegWithRotation() throws Exception {
        Path png = dir.resolve("image.png");
        // A fresh BufferedImage is 40x20 and all black. transpose=1 turns it a quarter turn, so
        // the JPEG must come out 20 wide and 40 high.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        Path jpg = dir.resolve("image.jpg");

        assertTrue(ImageConvert.convertToJpg(new ConvertData(png), new ConvertData(jpg), "transpose=1"));

        BufferedImage result = ImageIO.read(jpg.toFile());
        assertEquals(20, result.getWidth());
        assertEquals(40, result.getHeight());
    }

    @Test
    void videoInfo() {
        FileInfoData info = VideoInfo.getInfo(video);

        assertEquals("h264", info.getVideoCodec());
        assertEquals(320, info.getVideoWidth());
        assertEquals(240, info.getVideoHeight());
        // The tolerances leave room for the small rounding that probing and encoding add to the
        // rate and to the duration.
        assertEquals(25, info.getVideoFrameRateNum(), 0.01);
        assertEquals(2, info.getVideoDuration(), 0.2);
        assertTrue(info.getVideoBitrate() > 0);
        assertTrue(info.isAudioExist());
        assertEquals(44100, info.getAudioHz());
        assertTrue(info.getFormatName().contains("mp4"));
        assertEquals(2, VideoInfo.getVideoDuration(video), 0.2);
        assertTrue(info.getRawInfo().contains("\"streams\""));
        // A missing file does not throw; it gives an info object whose video width stays 0.
        assertEquals(0, VideoInfo.getInfo(dir.resolve("missing.mp4")).getVideoWidth());
    }

    @Test
    void optimiseMovesMoovBeforeMdat() {
        Path optimised = dir.resolve("optimised clip.mp4");
        // ffmpeg writes moov after mdat unless told otherwise
        assertFalse(VideoInfo.isVideoOptimised(video));

        assertTrue(VideoConvert.optimiseVideo(new ConvertData(video), new ConvertData(optimised)));
        assertTrue(VideoInfo.isVideoOptimised(optimised));
    }

    @Test
    void mpeg2Ts100() {
        ConvertData target = new ConvertData(dir.resolve("ts100.mpg"));

        assertTrue(VideoConvert.convertToMpeg2Ts100(new ConvertData(video), target));

        FileInfoData info = target.getFileInfo();
        assertEquals("mpeg2video", info.getVideoCodec());
        // 25 fps gives the PAL DVD target
        assertEquals(576, info.getVideoHeight());
        assertEquals("mp3", info.getAudioCodec());
        assertTrue(VideoTsValidation.isCorrectTs100(target, false, true));
    }

    @Test
    void mpeg2Ts101ScalesToItsSizesAndRates() throws Exception {
        // above 1920x1080: scaled to 1080 lines at a 1080 rate (50 fps is a 720 rate only)
        Path large = dir.resolve("large.mp4");
        // A 2560x1440 input at 50 fps matches neither size nor rate of the target. ultrafast keeps
        // the encoding step short.
        ffmpeg("-f", "lavfi", "-i", "color=size=2560x1440:rate=50:duration=2", "-c:v", "libx264", "-preset", "ultrafast", large.toString());
        ConvertData target = new ConvertData(dir.resolve("ts101 large.mpg"));

        assertTrue(VideoConvert.convertToMpeg2Ts101(new ConvertData(large), target));

        assertEquals(1080, target.getFileInfo().getVideoHeight());
        assertTrue(VideoTsValidation.isCorrectTs101(target, false, false));

        // any other size than 1280x720, also one 1280 wide, is scaled to 720 lines
        Path sxga = dir.resolve("sxga.mp4");
        // The input is 1280 pixels wide but 1024 high, so a matching width alone is not enough to
        // skip scaling.
        ffmpeg("-f", "lavfi", "-i", "color=size=1280x1024:rate=25:duration=2", "-c:v", "libx264", "-preset", "ultrafast", sxga.toString());
        target = new ConvertData(dir.resolve("ts101 sxga.mpg"));

        assertTrue(VideoConvert.convertToMpeg2Ts101(new ConvertData(sxga), target));

        assertEquals(720, target.getFileInfo().getVideoHeight());
        assertTrue(VideoTsValidation.isCorrectTs101(target, false, false));
    }

    @Test
    void h264Ts102() {
        ConvertData target = new ConvertData(dir.resolve("ts102.mp4"));

        assertTrue(VideoConvert.convertToMpeg4Ts102(new ConvertData(video), target));

        FileInfoData info = target.getFileInfo();
        assertEquals("h264", info.getVideoCodec());
        assertEquals("High", info.getVideoProfile());
        // ffprobe reports the level as a number times ten, so 41 stands for level 4.1.
        assertEquals(41, info.getVideoProfileLevel());
        assertTrue(VideoTsValidation.isCorrectTs102(target, true));
    }

    @Test
    void videoThumbnail() throws Exception {
        Path jpg = dir.resolve("thumb.jpg");

        assertTrue(VideoConvert.videoToImage(new ConvertData(video), new ConvertData(jpg), 0, ""));

        assertEquals(320, ImageIO.read(jpg.toFile()).getWidth());
    }

    @Test
    void videoThumbnailAtOffset() throws Exception {
        // a stream 1000 bytes into a file: offset and format are read as input options
        Path ts = dir.resolve("stream.ts");
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=25", "-c:v", "mpeg2video", ts.toString());
        Path inner = dir.resolve("inner.bin");
        // 1000 zero bytes come first, and the transport stream is appended after them. The stream
        // therefore starts at byte 1000, the offset passed at 1023.
        Files.write(inner, new byte[1000]);
        Files.write(inner, Files.readAllBytes(ts), StandardOpenOption.APPEND);
        Path jpg = dir.resolve("inner.jpg");

        assertTrue(VideoConvert.videoToImage(new ConvertData(inner), new ConvertData(jpg), 1000, "mpegts"));

        assertEquals(320, ImageIO.read(jpg.toFile()).getWidth());
    }

    @Test
    void badSourceFails() throws Exception {
        ConvertData target = new ConvertData(dir.resolve("out.mp4"));
        // A missing source fails at once with an exception. A file that exists but holds no video
        // only makes the conversion return false.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> VideoConvert.convertToMpeg4Ts102(new ConvertData(dir.resolve("missing.mp4")), target));
        assertTrue(e.getMessage().startsWith("File do not exist"));

        Path text = Files.writeString(dir.resolve("text.mp4"), "no video");
        assertFalse(VideoConvert.convertToMpeg4Ts102(new ConvertData(text), target));
        // A failed conversion must not leave a partial target file behind.
        assertFalse(Files.exists(target.getPath()));
    }
}
