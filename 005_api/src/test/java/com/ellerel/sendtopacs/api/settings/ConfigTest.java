/*
 * Checks the Config defaults when no config file exists, and Config's rules for file names and
 * extensions. loadConfigData runs first, so getConfig returns the defaults: the working directory
 * as app and licence directory, application.properties in it, a temp directory under
 * java.io.tmpdir that is created, a plain ffmpeg path and the default extension sets. The rules
 * map upper-case extensions to file types, and they mark DICOMDIR in upper or lower case, and
 * Zone.Identifier streams, as names to skip.
 */
package com.ellerel.sendtopacs.api.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.converter.Ffmpeg;
import com.ellerel.sendtopacs.api.settings.types.ConfigData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void defaultsWithoutConfigFile() {
        Config.loadConfigData();
        ConfigData data = Config.getConfig();
        // Classes outside a packaged jar: the app directory is the working directory.
        Path appDir = Paths.get("").toAbsolutePath();
        assertEquals(appDir, Config.getAppDirectory());
        assertEquals(appDir.resolve("application.properties"), Config.getConfigPath());
        assertEquals(appDir, data.getLicDir());
        // getPrivateData resolves a name against the app directory.
        assertEquals(appDir.resolve("x"), Config.getPrivateData("x"));
        assertEquals(Paths.get(System.getProperty("java.io.tmpdir"), ConfigConstants.DEFAULT_DIR), data.getTempDir());
        // The temp directory is created when the config loads, not only computed.
        assertTrue(Files.isDirectory(data.getTempDir()));
        assertEquals(Paths.get("ffmpeg"), Ffmpeg.getFfmpegPath());
        assertEquals(ConfigConstants.VIDEO_FILE_EXT, data.getSupportVideoFileExt());
        // a mutable copy: scans add unknown extensions to it
        assertTrue(data.getSkipFileExt().add("XYZ"));
        assertFalse(ConfigConstants.SKIP_EXT.contains("XYZ"));
        // XYZ is removed again because this config object is shared, and other tests in the same
        // JVM expect the default set.
        data.getSkipFileExt().remove("XYZ");
    }

    @Test
    void fileNameAndExtensionRules() {
        assertTrue(Config.skipFileName(Paths.get("/in/DICOMDIR")));
        assertTrue(Config.skipFileName(Paths.get("/in/dicomdir")));
        assertTrue(Config.skipFileName(Paths.get("/in/scan.jpg:Zone.Identifier")));
        assertFalse(Config.skipFileName(Paths.get("/in/scan.jpg")));

        assertEquals(ConfigConstants.IMAGE_TYPE, Config.getFileType("TIFF"));
        assertEquals(ConfigConstants.VIDEO_TYPE, Config.getFileType("MP4"));
        assertEquals(ConfigConstants.PDF_TYPE, Config.getFileType("PDF"));
        assertEquals(ConfigConstants.DICOM_TYPE, Config.getFileType("DCM"));
        // An extension with no file type gives an empty string rather than null, as here for ZIP.
        assertEquals("", Config.getFileType("ZIP"));
        assertTrue(Config.isSupportedFileExt("JPG"));
        assertFalse(Config.isSupportedFileExt("TXT"));
        // An empty extension, as for a file without one, is not supported.
        assertFalse(Config.isSupportedFileExt(""));
    }
}
