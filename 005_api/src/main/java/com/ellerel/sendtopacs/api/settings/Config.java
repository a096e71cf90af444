package com.ellerel.sendtopacs.api.settings;

import com.ellerel.converter.Ffmpeg;
import com.ellerel.dicom.CFind;
import com.ellerel.sendtopacs.api.settings.types.ConfigData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;
import com.ellerel.utils.PathUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static access to the station's configuration: the app directory, the config file
 * (application.properties, the same file Spring Boot reads) and the file-type rules.
 */
public final class Config {
    private static final Logger LOG = LoggerFactory.getLogger(Config.class);

    private static final String CONFIG_FILE_NAME = "application.properties";

    private static volatile ConfigData config;

    private Config() {
    }

    public static void loadLanguage() {
        Path file = getAppDirectory().resolve(ConfigConstants.LANGUAGE_FILE_NAME);
        if (PathUtils.pathExist(file)) {
            Language.load(file);
        }
    }

    /**
     * Reads the config file; values it lacks keep their defaults. Also points the converter at
     * ffmpeg (<app dir>/ffmpeg on Windows, PATH elsewhere) and sets its info timeout.
     */
    public static synchronized void loadConfigData() {
        Path appDir = getAppDirectory();
        Properties props = readConfigFile();

        ConfigData data = new ConfigData();
        data.setLicDir(getPath(props, "licDir", appDir));
        data.setLicUrl(props.getProperty("licUrl"));
        data.setStatisticUrl(props.getProperty("statisticUrl"));
        data.setZip7Path(getPath(props, "zip7Path", defaultZip7Path(appDir)));
        data.setSettingsDir(getPath(props, "settingsDir", appDir));
        data.setTempDir(getPath(props, "tempDir",
                Paths.get(System.getProperty("java.io.tmpdir"), ConfigConstants.DEFAULT_DIR)));
        data.setAsService(getBoolean(props, "asService", data.isAsService()));
        data.setCleanLogAfterClose(getBoolean(props, "cleanLogAfterClose", data.isCleanLogAfterClose()));
        data.setAlternativeMonitorInterval(getLong(props, "alternativeMonitorInterval",
                data.getAlternativeMonitorInterval()));
        data.setSkipFileExt(getSet(props, "skipFileExt", ConfigConstants.SKIP_EXT));
        data.setSkipFileNames(getSet(props, "skipFileNames", ConfigConstants.SKIP_FILE_NAMES));
        data.setSupportImageFileExt(getSet(props, "supportImageFileExt", ConfigConstants.IMAGE_FILE_EXT));
        data.setSupportVideoFileExt(getSet(props, "supportVideoFileExt", ConfigConstants.VIDEO_FILE_EXT));
        data.setSupportPdfFileExt(getSet(props, "supportPdfFileExt", ConfigConstants.PDF_FILE_EXT));
        data.setSupportArchiveFileExt(getSet(props, "supportArchiveFileExt", ConfigConstants.ARCHIVE_FILE_EXT));
        data.setSupportDICOMFileExt(getSet(props, "supportDICOMFileExt", ConfigConstants.DICOM_FILE_EXT));
        data.setInformationModelTs(getSet(props, "informationModelTs", CFind.IVR_LE_FIRST));
        data.setConvertVideoTimeout((int) getLong(props, "convertVideoTimeout", data.getConvertVideoTimeout()));
        data.setConvertImageTimeout((int) getLong(props, "convertImageTimeout", data.getConvertImageTimeout()));
        data.setFileInfoTimeout((int) getLong(props, "fileInfoTimeout", data.getFileInfoTimeout()));

        PathUtils.createDirectory(data.getTempDir());

        Ffmpeg.setFfmpegDirectoryPath(appDir.resolve("ffmpeg"));
        Ffmpeg.setInfoTimeout(data.getFileInfoTimeout());

        config = data;
        LOG.debug("Config:{}", data);
    }

    /**
     * Loads the config on first use.
     */
    public static ConfigData getConfig() {
        if (config == null) {
            loadConfigData();
        }
        return config;
    }

    public static Path getConfigPath() {
        return getAppDirectory().resolve(CONFIG_FILE_NAME);
    }

    /**
     * The config file's properties; none when it is absent or unreadable.
     */
    static Properties readConfigFile() {
        Properties props = new Properties();
        Path configPath = getConfigPath();
        if (PathUtils.pathExist(configPath)) {
            try (InputStream in = Files.newInputStream(configPath)) {
                props.load(in);
            } catch (Exception e) {
                LOG.error("Failed to read config:{}", configPath, e);
            }
        }
        return props;
    }

    /**
     * The folder of the running app jar; the working directory when the classes are not inside
     * one (tests, IDE).
     */
    public static Path getAppDirectory() {
        try {
            CodeSource source = Config.class.getProtectionDomain().getCodeSource();
            String location = source == null ? "" : source.getLocation().toString();
            // Inside the packaged app this class is in a nested jar, e.g.
            // jar:nested:/opt/app/app.jar/!BOOT-INF/lib/api.jar!/ or jar:file:/opt/app/app.jar!/BOOT-INF/...
            int nested = location.indexOf('!');
            if (location.startsWith("jar:") && nested > 0) {
                String jar = location.substring("jar:".length(), nested)
                        .replaceFirst("^(nested|file):", "")
                        .replaceFirst("/$", "");
                Path jarPath = Paths.get(URI.create("file:" + jar));
                if (jarPath.getParent() != null) {
                    return jarPath.getParent();
                }
            }
        } catch (Exception e) {
            LOG.debug("App jar not found", e);
        }
        return Paths.get("").toAbsolutePath();
    }

    /**
     * The station's private data location: the settings directory, or a name inside it ("" for
     * the directory itself).
     */
    public static Path getPrivateData(String name) {
        return getConfig().getSettingsDir().resolve(Common.getString(name));
    }

    public static String generateRandomName() {
        return Common.randomAlphaNumeric(16);
    }

    /**
     * True when the file name is, or ends with, one of the skipped names, ignoring case (e.g.
     * "DICOMDIR" or "scan.jpg:Zone.Identifier").
     */
    public static boolean skipFileName(Path filePath) {
        if (filePath == null || filePath.getFileName() == null) {
            return true;
        }
        String name = filePath.getFileName().toString().toLowerCase(Locale.ROOT);
        return getConfig().getSkipFileNames().stream()
                .anyMatch(skip -> !skip.isEmpty() && name.endsWith(skip.toLowerCase(Locale.ROOT)));
    }

    /**
     * @param ext upper-case extension without the dot
     */
    public static boolean isSupportedFileExt(String ext) {
        return !getFileType(ext).isEmpty();
    }

    /**
     * @param ext upper-case extension without the dot
     * @return IMAGE, VIDEO, PDF or DICOM type, "" when not supported
     */
    public static String getFileType(String ext) {
        ConfigData data = getConfig();
        if (data.getSupportImageFileExt().contains(ext)) {
            return ConfigConstants.IMAGE_TYPE;
        }
        if (data.getSupportVideoFileExt().contains(ext)) {
            return ConfigConstants.VIDEO_TYPE;
        }
        if (data.getSupportPdfFileExt().contains(ext)) {
            return ConfigConstants.PDF_TYPE;
        }
        if (data.getSupportDICOMFileExt().contains(ext)) {
            return ConfigConstants.DICOM_TYPE;
        }
        return "";
    }

    /**
     * 7-Zip: <app dir>/7zip/7z.exe on Windows, 7z from PATH elsewhere (p7zip).
     */
    private static Path defaultZip7Path(Path appDir) {
        if (CmdUtils.OS_WINDOWS) {
            return appDir.resolve("7zip").resolve("7z.exe");
        }
        for (String dir : Common.getString(System.getenv("PATH")).split(File.pathSeparator)) {
            Path path = Paths.get(dir.isEmpty() ? "." : dir, "7z");
            if (Files.isExecutable(path)) {
                return path.toAbsolutePath();
            }
        }
        return null;
    }

    /**
     * A relative path in the config is taken from the app directory.
     */
    private static Path getPath(Properties props, String name, Path defaultValue) {
        String value = props.getProperty(name, "").trim();
        if (value.isEmpty()) {
            return defaultValue;
        }
        return getAppDirectory().resolve(value);
    }

    private static boolean getBoolean(Properties props, String name, boolean defaultValue) {
        String value = props.getProperty(name, "").trim();
        return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    private static long getLong(Properties props, String name, long defaultValue) {
        String value = props.getProperty(name, "").trim();
        try {
            return value.isEmpty() ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            LOG.error("Bad number in config {}={}", name, value);
            return defaultValue;
        }
    }

    /**
     * A comma-separated list in the config, else a copy of the default; mutable and thread-safe
     * either way (scans add to the skip list).
     */
    private static Set<String> getSet(Properties props, String name, Collection<String> defaultValue) {
        String value = props.getProperty(name, "").trim();
        if (value.isEmpty()) {
            return new CopyOnWriteArraySet<>(defaultValue);
        }
        Set<String> result = new CopyOnWriteArraySet<>();
        Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(item -> !item.isEmpty())
                .forEach(result::add);
        return result;
    }
}
