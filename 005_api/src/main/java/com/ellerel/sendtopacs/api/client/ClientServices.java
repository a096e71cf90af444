/*
 * Serves the client's station requests around one static instance, client, which owns the folder
 * watcher and one instance of each background job. Request methods parse a JSON body, then either
 * answer directly (scans, previews, tags, worklist queries, cleanup) or start a job on a daemon
 * thread through startJob and return its JobStatus at once. The client polls the matching
 * get...Status method and can stop a job through its ...Close method, which only sets a close flag
 * that eachFile checks between files. The job classes convert, wrap into DICOM, forward or rewrite
 * files, and write every output into a new random directory under the temp root. close stops the
 * watcher and all job threads.
 */
package com.ellerel.sendtopacs.api.client;

import com.ellerel.converter.Ffmpeg;
import com.ellerel.converter.ImageConvert;
import com.ellerel.converter.VideoConvert;
import com.ellerel.converter.VideoInfo;
import com.ellerel.converter.VideoTsValidation;
import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;
import com.ellerel.dicom.StoreSCU;
import com.ellerel.dicom.WorklistQuery;
import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.ChangeTag;
import com.ellerel.dicom.factory.DicomReadHandler;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.client.types.ClientData;
import com.ellerel.sendtopacs.api.client.types.ClientInfoData;
import com.ellerel.sendtopacs.api.dicom.BaseService;
import com.ellerel.sendtopacs.api.dicom.Decompress;
import com.ellerel.sendtopacs.api.dicom.DicomUID;
import com.ellerel.sendtopacs.api.dicom.EchoService;
import com.ellerel.sendtopacs.api.dicom.StatusService;
import com.ellerel.sendtopacs.api.dicom.ToDicom;
import com.ellerel.sendtopacs.api.dicom.types.BaseAttributeData;
import com.ellerel.sendtopacs.api.dicom.types.DicomAttribute;
import com.ellerel.sendtopacs.api.dicom.types.DicomConvertData;
import com.ellerel.sendtopacs.api.dicom.types.InstanceData;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.dicom.types.SeriesData;
import com.ellerel.sendtopacs.api.dicom.types.StudyData;
import com.ellerel.sendtopacs.api.dicom.types.UpdateData;
import com.ellerel.sendtopacs.api.dicom.types.UpdateDicomData;
import com.ellerel.sendtopacs.api.dicom.types.WorklistServiceData;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.files.FileScanner;
import com.ellerel.sendtopacs.api.files.FileWatcher;
import com.ellerel.sendtopacs.api.files.types.ConvertFileData;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.files.types.FileDataAttributes;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.files.types.FileMediaData;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.files.types.WatcherStatus;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.sendtopacs.api.settings.types.ConfigData;
import com.ellerel.sendtopacs.api.settings.types.PacsDeviceData;
import com.ellerel.sendtopacs.api.settings.types.SOPClassData;
import com.ellerel.sendtopacs.api.settings.types.StationData;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;
import com.ellerel.sendtopacs.api.settings.types.WorklistDeviceData;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;
import com.ellerel.utils.ThreadUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's side of the station: its settings, the watch-folder monitor, scans, file views and
 * the background jobs (convert, to DICOM, decompress, forward, update) the client polls.
 */
public class ClientServices extends BaseService {
    private static final Logger LOG = LoggerFactory.getLogger(ClientServices.class);

    /**
     * The one instance every static request method works on; its watcher, its jobs and the
     * settings BaseService keeps are the state shared between requests.
     */
    public static final ClientServices client = new ClientServices();

    /**
     * An empty transfer syntax, or "AUTO" in any case, lets selectVideoTs choose one.
     */
    private static final String AUTO_TS = "AUTO";
    /**
     * Status error when a close request stopped a job before its files were done; ForwardJob also
     * starts from it as the reason for files never sent.
     */
    private static final String FORCE_CLOSE = "Force to close";

    // DICOM tags the update job writes
    private static final int TAG_CHARSET = 0x00080005;
    private static final int TAG_STUDY_DATE = 0x00080020;
    private static final int TAG_STUDY_TIME = 0x00080030;
    private static final int TAG_ACCESSION_NUMBER = 0x00080050;
    private static final int TAG_REFERRING_PHYSICIAN = 0x00080090;
    private static final int TAG_STUDY_DESCRIPTION = 0x00081030;
    private static final int TAG_PATIENT_NAME = 0x00100010;
    private static final int TAG_PATIENT_ID = 0x00100020;
    private static final int TAG_ISSUER_OF_PATIENT_ID = 0x00100021;
    private static final int TAG_PATIENT_BIRTH_DATE = 0x00100030;
    private static final int TAG_PATIENT_SEX = 0x00100040;
    private static final int TAG_OTHER_PATIENT_IDS = 0x00101000;
    private static final int TAG_OTHER_PATIENT_NAMES = 0x00101001;
    private static final int TAG_PATIENT_WEIGHT = 0x00101030;
    private static final int TAG_PATIENT_ADDRESS = 0x00101040;
    private static final int TAG_MEDICAL_ALERTS = 0x00102000;
    private static final int TAG_ALLERGIES = 0x00102110;
    private static final int TAG_PATIENT_PHONES = 0x00102154;
    private static final int TAG_PATIENT_HISTORY = 0x001021B0;
    private static final int TAG_PREGNANCY_STATUS = 0x001021C0;
    private static final int TAG_STUDY_UID = 0x0020000D;
    private static final int TAG_STUDY_ID = 0x00200010;
    private static final int TAG_ADMISSION_ID = 0x00380010;
    private static final int TAG_PATIENT_STATE = 0x00380500;
    // Pixel description read for the preview of uncompressed pixel data, and the document tag
    private static final int TAG_TRANSFER_SYNTAX = 0x00020010;
    private static final int TAG_SAMPLES_PER_PIXEL = 0x00280002;
    private static final int TAG_PHOTOMETRIC = 0x00280004;
    private static final int TAG_ROWS = 0x00280010;
    private static final int TAG_COLUMNS = 0x00280011;
    private static final int TAG_BITS_ALLOCATED = 0x00280100;
    private static final int TAG_ENCAPSULATED_DOCUMENT = 0x00420011;

    /**
     * The patient identity an anonymize request blanks.
     */
    private static final List<Integer> PATIENT_IDENTITY = List.of(TAG_PATIENT_NAME, TAG_PATIENT_ID,
            TAG_ISSUER_OF_PATIENT_ID, TAG_PATIENT_BIRTH_DATE, TAG_PATIENT_SEX, TAG_OTHER_PATIENT_IDS,
            TAG_OTHER_PATIENT_NAMES, TAG_PATIENT_ADDRESS, TAG_PATIENT_PHONES);

    /**
     * File extension of the extracted pixel data per transfer syntax; native pixel data is "raw".
     */
    private static final Map<String, String> PIXEL_EXT_BY_TS = new HashMap<>();

    static {
        // A transfer syntax missing from this map gives "bin" in extractPixelData.
        PIXEL_EXT_BY_TS.put("1.2.840.10008.1.2", "raw");
        PIXEL_EXT_BY_TS.put(ConfigConstants.TS_DEFAULT, "raw");
        PIXEL_EXT_BY_TS.put("1.2.840.10008.1.2.2", "raw");
        PIXEL_EXT_BY_TS.put(ConfigConstants.TS_50, "jpg");
        PIXEL_EXT_BY_TS.put("1.2.840.10008.1.2.4.51", "jpg");
        PIXEL_EXT_BY_TS.put("1.2.840.10008.1.2.4.57", "jpg");
        PIXEL_EXT_BY_TS.put("1.2.840.10008.1.2.4.70", "jpg");
        PIXEL_EXT_BY_TS.put("1.2.840.10008.1.2.4.80", "jls");
        PIXEL_EXT_BY_TS.put("1.2.840.10008.1.2.4.81", "jls");
        PIXEL_EXT_BY_TS.put(ConfigConstants.TS_J2K90, "j2k");
        PIXEL_EXT_BY_TS.put(ConfigConstants.TS_J2K91, "j2k");
        // Added last, so for a syntax also listed above, the video extension from ConfigConstants
        // wins; it is lowercased to match the other entries.
        ConfigConstants.AUTO_SELECT_VIDEO_EXT_BY_TS.forEach((ts, ext) ->
                PIXEL_EXT_BY_TS.put(ts, ext.toLowerCase(Locale.ROOT)));
    }

    /**
     * Static and set by setClient; in this class it is only reported back through
     * getClientInfoData.
     */
    private static String workingDir = "";

    private final FileWatcher watcher = new FileWatcher();
    private final ConvertJob convertJob = new ConvertJob();
    private final ToDicomJob toDicomJob = new ToDicomJob();
    private final Decompress decompressJob = new Decompress();
    private final ForwardJob forwardJob = new ForwardJob();
    private final UpdateJob updateJob = new UpdateJob();
    /**
     * Keyed by job identity and holding the last thread started for each job; every access
     * synchronizes on the map itself.
     */
    private final Map<StatusService<?>, Thread> jobThreads = new IdentityHashMap<>();

    /**
     * A client connected: keeps its working directory and runs the monitor again, which close()
     * stopped when the previous client left.
     */
    public static void setClient(String jsonString) {
        ClientData data = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, ClientData.class));
        // Before the client's settings are loaded, only the working directory is kept and the
        // monitor is not touched.
        workingDir = data.getWorkingDir();
        LOG.debug("Client:{}", data);
        if (client.getSettings() != null) {
            client.updateMonitor();
        }
    }

    public static ClientInfoData getClientInfoData() {
        ConfigData config = Config.getConfig();
        ClientInfoData info = new ClientInfoData();
        // The license path as InfoService reports it.
        info.setLicPath(InfoService.getPath().toString());
        info.setWorkingDir(workingDir);
        info.setTempDir(client.getRootTempDir().toString());
        info.setSupportImageFileExt(config.getSupportImageFileExt());
        info.setSupportVideoFileExt(config.getSupportVideoFileExt());
        info.setSupportPdfFileExt(config.getSupportPdfFileExt());
        info.setSupportArchiveFileExt(config.getSupportArchiveFileExt());
        info.setSupportDICOMFileExt(config.getSupportDICOMFileExt());
        info.setSupportVideoTs(ConfigConstants.VIDEO_TS);
        info.setRootModels(ConfigConstants.ROOT_MODELS_LIST);
        info.setModelLevels(ConfigConstants.MODEL_LEVELS);
        info.setAbout(InfoService.about());
        return info;
    }

    /**
     * Stops the monitor and the running jobs; safe to call more than once.
     */
    public static void close() {
        client.watcher.close();
        // stopJobs waits up to 5 seconds per job thread, so the temp cleanup below runs after the
        // jobs have had that time to stop writing into temp.
        client.stopJobs();
        StationSettings settings = client.getSettings();
        // With no settings loaded there is no station flag, so temp is left as it is.
        if (settings != null && station(settings).isCleanTempAfterClose()) {
            cleanTemp();
        }
    }

    /**
     * License change listener: the monitor is applied again, so its DEMO gate is evaluated anew.
     */
    public static void updateClientDemo() {
        if (client.getSettings() != null) {
            client.updateMonitor();
        }
    }

    public static StationSettings getClientSettings() {
        return client.getSettings();
    }

    public static StationSettingsData setClientSettings(String jsonString) {
        return client.getSettings().saveSettings(jsonString);
    }

    public static WatcherStatus monitorStatus() {
        return client.watcher.getStatus();
    }

    /**
     * Hands the current settings to the watcher and starts it; false when it does not run (DEMO
     * license or no existing watch folder).
     */
    public boolean updateMonitor() {
        // The watcher gets the current settings on every call, so new settings or a license change
        // take effect when it starts again.
        watcher.setSettings(getSettings());
        return watcher.start();
    }

    public static ScannedData scanFiles(String jsonString) {
        // The anonymous TypeReference takes its type, a list of strings, from the variable it is
        // assigned to.
        List<String> paths = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, new TypeReference<>() {
        }));
        return FileScanner.getFiles(paths, client.getRootTempDir());
    }

    public static JobStatus<FileDataExt> convert(String jsonString) {
        ConvertFileData data = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, ConvertFileData.class));
        // startJob refuses while this job's previous thread still runs; the lambda hands the
        // parsed data to the job thread.
        return client.startJob(client.convertJob, () -> client.convertJob.convert(data));
    }

    public static JobStatus<FileDataExt> getConvertStatus() {
        return client.convertJob.getStatus();
    }

    public static JobStatus<FileDataExt> convertClose() {
        // Only flags the job; it stops at the next file eachFile checks, and the status returned
        // is the current one.
        return closeJob(client.convertJob);
    }

    public static JobStatus<FileDataExtDicom> toDicom(String jsonString) {
        DicomConvertData data = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, DicomConvertData.class));
        return client.startJob(client.toDicomJob, () -> client.toDicomJob.toDicom(data));
    }

    public static JobStatus<FileDataExtDicom> getToDicomStatus() {
        return client.toDicomJob.getStatus();
    }

    public static JobStatus<FileDataExtDicom> toDicomClose() {
        return closeJob(client.toDicomJob);
    }

    public static JobStatus<FileDataExtDicom> decompress(String jsonString) {
        List<FileDataExtDicom> files = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, new TypeReference<>() {
        }));
        return client.startJob(client.decompressJob, () -> client.decompressJob.convert(files));
    }

    public static JobStatus<FileDataExtDicom> getDecompressStatus() {
        return client.decompressJob.getStatus();
    }

    public static JobStatus<FileDataExtDicom> decompressClose() {
        return closeJob(client.decompressJob);
    }

    /**
     * The device is resolved before the job starts, so an unknown device is refused at once.
     */
    public static JobStatus<FileDataExtDicom> forward(String jsonString) {
        DicomConvertData data = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, DicomConvertData.class));
        // Resolved on the request thread, so an unknown device fails the request itself and not
        // the job.
        BaseDeviceData device = getPacsDevice(client.getSettings(), data.getDeviceId(), data.getDeviceData());
        String localAet = station(client.getSettings()).getAet();
        return client.startJob(client.forwardJob, () -> client.forwardJob.forward(data.getFiles(), device, localAet));
    }

    public static JobStatus<FileDataExtDicom> getForwardStatus() {
        return client.forwardJob.getStatus();
    }

    public static JobStatus<FileDataExtDicom> forwardClose() {
        // forward makes no per-file close check during a send, so the open associations and any
        // running decompress are closed as well.
        client.forwardJob.closeStore();
        return closeJob(client.forwardJob);
    }

    public static JobStatus<FileData> dicomUpdate(String jsonString) {
        UpdateData data = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, UpdateData.class));
        return client.startJob(client.updateJob, () -> client.updateJob.update(data));
    }

    public static JobStatus<FileData> getUpdateDicomStatus() {
        return client.updateJob.getStatus();
    }

    public static JobStatus<FileData> updateDicomClose() {
        return closeJob(client.updateJob);
    }

    public static List<WorklistData> worklist(String jsonString) {
        WorklistServiceData data = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, WorklistServiceData.class));
        StationSettings settings = client.getSettings();

        BaseDeviceData device = data.getDeviceData();
        // The request's own device data is used only when it is valid; otherwise the worklist
        // device with the given id comes from the settings.
        if (device == null || !device.valid()) {
            device = settings.getWorklistDevice(data.getDeviceId());
        }
        String localAet = firstNotEmpty(data.getLocalAet(), station(settings).getAet());
        // Model and level the request leaves empty come from the worklist device settings.
        WorklistDeviceData wlDevice = device instanceof WorklistDeviceData item ? item : new WorklistDeviceData();
        // For example, an empty request model together with an empty device model falls back to
        // the first entry of ROOT_MODELS_LIST.
        String rootModel = firstNotEmpty(data.getRootModel(), wlDevice.getRootModel(), ConfigConstants.ROOT_MODELS_LIST.get(0));
        // Can end up empty, in which case the level is left as setInformationModel sets it.
        String modelLevel = firstNotEmpty(data.getModelLevel(), wlDevice.getModelLevel());
        // Any name that is not a ROOT_MODELS key is refused before a connection opens.
        if (!ConfigConstants.ROOT_MODELS.containsKey(rootModel)) {
            throw new IllegalArgumentException(Language.translate("client.unknownRootModel",
                    "Unknown root model %s", rootModel));
        }

        LOG.debug("Worklist query:{}, device:{}", data, device);
        // try-with-resources closes the query and its connection once the result is back or a step
        // throws.
        try (WorklistQuery query = new WorklistQuery(getConnection(localAet, device))) {
            query.setCharset(device.getCharset());
            query.setPatientName(wildCard(data.getPatientName(), data.isPatientNameWildCard()));
            query.setPatientId(wildCard(data.getPatientID(), data.isPatientIdWildCard()));
            query.setPatientBirthDate(data.getPatientBirthDate());
            query.setAccessionNumber(data.getStudyAccessionNumber());
            query.setRequestProcedureID(data.getRequestedProcedureID());
            query.setModality(data.getModality());
            query.setScheduledStationAETitle(data.getScheduledAet());
            query.setScheduledProcedureStepStartDate(data.getScheduledProcedureStepStartDate());
            // The study UID is an extra search key beside the named ones.
            query.setSearchAttribute(TAG_STUDY_UID, data.getStudyUID());

            // The configured transfer syntaxes are passed as a new list.
            query.setInformationModel(ConfigConstants.ROOT_MODELS.get(rootModel),
                    new ArrayList<>(Config.getConfig().getInformationModelTs()));
            if (!modelLevel.isEmpty()) {
                query.getCfind().setLevel(modelLevel);
            }
            return query.getQueryResult();
        }
    }

    /**
     * A preview image in the temp directory: images and video frames through ffmpeg, DICOM files
     * through their pixel data.
     */
    public static FileData thumbnail(String jsonString) {
        FileData file = parseFileData(jsonString);
        // existingPath throws for an empty or missing path before any directory is made.
        Path path = existingPath(file);
        Path tempDir = newTempDir();
        // tempFile creates this run's directory and names the preview after the source.
        Path thumb = tempFile(tempDir, path, "thumb", "jpg");
        String type = getFileType(file, path);

        boolean done;
        if (ConfigConstants.IMAGE_TYPE.equals(type)) {
            done = imageToJpg(path, thumb);
        } else if (ConfigConstants.VIDEO_TYPE.equals(type)) {
            done = VideoConvert.videoToImage(new ConvertData(path), new ConvertData(thumb), 0, "");
        } else if (ConfigConstants.DICOM_TYPE.equals(type)) {
            done = dicomToJpg(path, tempDir, thumb);
        } else {
            throw new FailedException(Language.translate("client.noPreview", "No preview for %s", file.getName()));
        }
        // Any converter that reports false becomes a failed request naming the file.
        if (!done) {
            throw new FailedException(Language.translate("client.previewFailed", "Failed to make preview of %s", file.getName()));
        }
        // The result keeps the request's fields but points at the preview, typed as an image.
        return resultFile(file, thumb, ConfigConstants.IMAGE_TYPE);
    }

    /**
     * The pixel data (or encapsulated document) of a DICOM file, written to the temp directory.
     */
    public static FileData pixelData(String jsonString) {
        FileData file = parseFileData(jsonString);
        Path path = existingPath(file);
        Path out = extractPixelData(path, newTempDir());
        // A pixel file named .raw gets an empty type; any other extension is upper-cased and
        // looked up in the config, so "jpg" is looked up as "JPG".
        String ext = PathUtils.getPathExt(out).toUpperCase(Locale.ROOT);
        String type = "RAW".equals(ext) ? "" : Config.getFileType(ext);
        return resultFile(file, out, type);
    }

    public static FileDataAttributes readTags(String jsonString) {
        FileData file = parseFileData(jsonString);
        // Reads the attributes up to the pixel data; null means the file could not be read as
        // DICOM.
        BaseAttributes attributes = Utils.getKnownAttributesTillPixel(existingPath(file));
        if (attributes == null) {
            throw new FailedException(Language.translate("client.failedReadTags", "Failed to read DICOM tags of %s", file.getName()));
        }
        FileDataAttributes result = new FileDataAttributes();
        copyFileData(file, result);
        // The text is taken before clear releases the attributes.
        result.setAttributes(attributes.toString());
        attributes.clear();
        return result;
    }

    public static FileMediaData readMediaInfo(String jsonString) {
        FileData file = parseFileData(jsonString);
        FileMediaData result = new FileMediaData();
        copyFileData(file, result);
        result.setRawInfo(VideoInfo.getInfo(existingPath(file)).getRawInfo());
        return result;
    }

    public static DicomAttribute validateAttribute(String jsonString) {
        DicomAttribute attribute = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, DicomAttribute.class));
        ToDicom.validateAdditionalAttribute(attribute);
        return attribute;
    }

    /**
     * Patient identity for a study that has none: a generated patient id and a new study UID.
     */
    public static BaseAttributeData generatePatient() {
        BaseAttributeData data = new BaseAttributeData();
        // Ten random letters and digits, upper-cased.
        data.setPatientId(Common.randomAlphaNumeric(10).toUpperCase(Locale.ROOT));
        data.setStudyUid(DicomUID.getStudyUID());
        LOG.debug("Generated patient:{}", data);
        return data;
    }

    /**
     * Deletes the listed files; only paths inside the temp directory are touched.
     */
    public static void cleanFiles(String jsonString) {
        List<String> paths = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, new TypeReference<>() {
        }));
        for (String item : paths) {
            // A path outside temp is only logged; the request still succeeds.
            if (inTemp(item)) {
                PathUtils.deletePath(Paths.get(item));
            } else {
                LOG.warn("Skip delete, not in temp:{}", item);
            }
        }
    }

    /**
     * True for a path inside the temp directory, not the directory itself.
     */
    private static boolean inTemp(String path) {
        // Both sides are made absolute and normalized, so "<temp>/a/../../x" resolves outside the
        // root and is refused.
        Path tempRoot = Config.getConfig().getTempDir().toAbsolutePath().normalize();
        Path item = Paths.get(Common.getString(path)).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so a sibling such as "<temp>2/x" does not
        // count as inside; the root itself is excluded, so it is never deleted here.
        return item.startsWith(tempRoot) && !item.equals(tempRoot);
    }

    public static void cleanTemp() {
        // The client's root temp directory, which close empties when the station asks for it.
        Path tempRoot = client.getRootTempDir();
        LOG.info("Clean temp:{}", tempRoot);
        PathUtils.deleteDirectory(tempRoot, false);
    }

    private <T> JobStatus<T> startJob(StatusService<T> job, Runnable work) {
        // The alive check and the start happen under one lock, so two requests cannot both start
        // the same job.
        synchronized (jobThreads) {
            if (ThreadUtils.threadAlive(jobThreads.get(job))) {
                throw new FailedException(Language.translate("client.jobRunning",
                        "Job %s is running", job.getStatus().getJobType()));
            }
            // Settings, close flag and status are set before the thread starts, so a poll right
            // after this call sees the new start time.
            job.setSettings(getSettings());
            job.setCloseService(false);
            job.initStatus();
            job.getStatus().setStarted(DateTimeUtils.currentDateTime());

            Thread thread = new Thread(() -> {
                try {
                    work.run();
                } catch (Exception e) {
                    LOG.error("Job {} failed", job.getStatus().getJobType(), e);
                    job.getStatus().setError(Common.getString(e.getMessage()));
                } finally {
                    // eachFile and ForwardJob set the completed time themselves; this fills it in
                    // when the work ended early, so a poller sees an end time after a failure as
                    // well.
                    if (job.getStatus().getCompleted().isEmpty()) {
                        job.getStatus().setCompleted(DateTimeUtils.currentDateTime());
                    }
                }
            }, "job-" + job.getStatus().getJobType());
            // A daemon thread does not keep the JVM alive at exit.
            thread.setDaemon(true);
            // Replaces the finished thread from the previous run of the same job.
            jobThreads.put(job, thread);
            thread.start();
        }
        return job.getStatus();
    }

    private static <T> JobStatus<T> closeJob(StatusService<T> job) {
        // No thread is interrupted; the flag takes effect only where the job checks it.
        job.setCloseService(true);
        LOG.info("Close job:{}", job.getStatus().getJobType());
        return job.getStatus();
    }

    /**
     * Runs the step on each file in turn with its 1-based index; after a close request the rest
     * only count as processed. The step answers true when the file is done and false when it
     * skips it; a step that throws fails the file with the exception's message.
     */
    private static <T extends FileData> void eachFile(StatusService<T> job, List<T> files, BiPredicate<T, Integer> step) {
        JobStatus<T> status = job.getStatus();
        // Total is set from the list, so it includes files the step will skip.
        status.setTotal(files.size());
        for (int i = 0; i < files.size(); i++) {
            T file = files.get(i);
            // For example, with 5 files and a close during the third, the third still finishes
            // while the fourth and fifth only count as processed; the status ends with processed 5
            // and error "Force to close".
            if (job.isCloseService()) {
                status.setError(FORCE_CLOSE);
            } else {
                try {
                    // The index starts at 1 and counts skipped files too; ToDicomJob uses it as
                    // the instance number.
                    if (step.test(file, i + 1)) {
                        status.setCompletedFile(file);
                    }
                } catch (Exception e) {
                    LOG.error("Job {} failed on:{}", status.getJobType(), file, e);
                    // The exception text is kept on the file, so the client sees why this one
                    // failed while the rest go on.
                    file.setMessage(Common.getString(e.getMessage()));
                    status.setFailedFile(file);
                }
            }
            status.setProcessed(i + 1);
        }
        // Set here, so startJob's finally leaves the completed time as it is.
        status.setCompleted(DateTimeUtils.currentDateTime());
    }

    private void stopJobs() {
        // Closed first, so the forward job's associations and decompress are shut before its
        // thread's wait begins.
        forwardJob.closeStore();
        synchronized (jobThreads) {
            jobThreads.forEach((job, thread) -> {
                job.setCloseService(true);
                // Each job is flagged before its thread gets up to 5000 ms to end.
                ThreadUtils.closeThread(thread, 5000L);
            });
            // Emptied so that a later startJob finds no thread for any job.
            jobThreads.clear();
        }
    }

    /**
     * A new directory name under the temp root; tempFile creates it with its first file.
     */
    private static Path newTempDir() {
        // Only a name; a job that writes no file leaves no directory behind.
        return Config.getConfig().getTempDir().resolve(Config.generateRandomName());
    }

    static StationData station(StationSettings settings) {
        return settings.getSettings().getStation();
    }

    /**
     * The PACS device a request names: its own valid device data, else the settings' device with
     * the id (an unknown id is refused).
     */
    static BaseDeviceData getPacsDevice(StationSettings settings, String deviceId, BaseDeviceData deviceData) {
        // Valid device data in the request wins even when an id is given too.
        if (deviceData != null && deviceData.valid()) {
            return deviceData;
        }
        return settings.getPacsDevice(deviceId);
    }

    private static ConnectionConfig getConnection(String localAet, BaseDeviceData device) {
        // The connection pairs the local AE title with the device's AE title, address and port.
        return EchoService.getConnection(localAet, device.getAet(), device.getAddress(), device.getPort());
    }

    private static String wildCard(String value, boolean wildCard) {
        // For example, "SMITH" with the flag gives "SMITH*", while "SM*" and an empty value stay
        // as they are.
        if (wildCard && !value.isEmpty() && !value.endsWith("*")) {
            return value + "*";
        }
        return value;
    }

    /**
     * Returns "" when every value is empty, so callers never get null from it.
     */
    static String firstNotEmpty(String... values) {
        for (String value : values) {
            if (!Common.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private static FileData parseFileData(String jsonString) {
        return CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, FileData.class));
    }

    private static Path existingPath(FileData file) {
        // An empty or missing path is refused with the path in the message.
        Path path = Paths.get(file.getPath());
        if (file.getPath().isEmpty() || !PathUtils.pathExist(path)) {
            throw new IllegalArgumentException(Language.translate("client.fileDoNotExist", "File do not exist %s", file.getPath()));
        }
        return path;
    }

    static String getFileType(FileData file, Path path) {
        // A type the request gives wins, even over the file's extension.
        if (!file.getFileType().isEmpty()) {
            return file.getFileType();
        }
        String type = Config.getFileType(PathUtils.getPathExt(path).toUpperCase(Locale.ROOT));
        // A file whose extension maps to no type is checked for DICOM content; if it has none,
        // that empty result is returned.
        if (Common.isEmpty(type) && Utils.isDicom(path)) {
            return ConfigConstants.DICOM_TYPE;
        }
        return type;
    }

    private static void copyFileData(FileData from, FileData to) {
        to.setId(from.getId());
        to.setName(from.getName());
        to.setPath(from.getPath());
        to.setDateTime(from.getDateTime());
        to.setFileType(from.getFileType());
    }

    private static FileData resultFile(FileData source, Path path, String fileType) {
        // Starts from a copy of the source's fields, then points at the new file.
        FileData result = new FileData(source);
        result.setPath(path.toString());
        result.setName(path.getFileName().toString());
        result.setFileType(fileType);
        return result;
    }

    /**
     * A new file in dir named after the source, with the tag and the given extension.
     */
    static Path tempFile(Path dir, Path source, String tag, String ext) {
        // Creates the directory when it is missing, which is how the names from newTempDir become
        // real directories.
        PathUtils.createDirectory(dir);
        String name = source.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // For example, "scan.01.png" with tag "thumb" and extension "JPG" gives
        // "scan.01_thumb_<random>.jpg"; a name whose only dot is its first character, like ".png",
        // keeps the whole name as its base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        return dir.resolve(base + "_" + tag + "_" + Config.generateRandomName() + "." + ext.toLowerCase(Locale.ROOT));
    }

    private static boolean imageToJpg(Path image, Path jpg) {
        ConvertData source = new ConvertData(image);
        // The image timeout from the config bounds the conversion process.
        source.getProcData().setMaxWaitSec(Config.getConfig().getConvertImageTimeout());
        return ImageConvert.convertToJpg(source, new ConvertData(jpg), "");
    }

    /**
     * Writes the first pixel data item (or the encapsulated document) of a DICOM file; the
     * extension follows the transfer syntax.
     */
    private static Path extractPixelData(Path dicom, Path tempDir) {
        BaseAttributes attributes = new BaseAttributes();
        try {
            // The handler from this read is needed again to write the pixel data out.
            DicomReadHandler handler = attributes.readData(dicom.toFile());
            String ts = attributes.getString(TAG_TRANSFER_SYNTAX, "");
            // An encapsulated document wins over the transfer syntax and is written as pdf; a
            // syntax missing from the map gives "bin".
            String ext = attributes.contains(TAG_ENCAPSULATED_DOCUMENT) ? "pdf" : PIXEL_EXT_BY_TS.getOrDefault(ts, "bin");
            Path out = tempFile(tempDir, dicom, "pixel", ext);
            attributes.writePixelDataTo(out.toFile(), handler);
            return out;
        } finally {
            // Cleared in finally, so a failed read or write does not keep the attributes around.
            attributes.clear();
        }
    }

    private static boolean dicomToJpg(Path dicom, Path tempDir, Path jpg) {
        Path pixels = extractPixelData(dicom, tempDir);
        String ext = PathUtils.getPathExt(pixels).toUpperCase(Locale.ROOT);
        // Checked first: a video pixel file gets its preview frame through VideoConvert.
        if (Config.getConfig().getSupportVideoFileExt().contains(ext)) {
            return VideoConvert.videoToImage(new ConvertData(pixels), new ConvertData(jpg), 0, "");
        }
        // Native pixel data needs the pixel description, so it goes to rawToJpg together with the
        // original file.
        if ("RAW".equals(ext)) {
            return rawToJpg(dicom, pixels, jpg);
        }
        if ("PDF".equals(ext)) {
            throw new FailedException(Language.translate("client.noPreview", "No preview for %s", dicom.getFileName()));
        }
        // Everything else, "bin" included, goes to the image converter, which reports whether it
        // worked.
        return imageToJpg(pixels, jpg);
    }

    /**
     * Uncompressed 8/16-bit grey or 8-bit RGB pixels through ffmpeg's rawvideo input.
     */
    private static boolean rawToJpg(Path dicom, Path raw, Path jpg) {
        // A second read of the header, this time for the pixel description.
        BaseAttributes attributes = Utils.getKnownAttributesTillPixel(dicom);
        if (attributes == null) {
            return false;
        }
        // Defaults when a tag is absent: 1 sample of 8 bits, photometric "" and size 0x0.
        int samples = attributes.getInt(TAG_SAMPLES_PER_PIXEL, 1);
        int bits = attributes.getInt(TAG_BITS_ALLOCATED, 8);
        String photometric = attributes.getString(TAG_PHOTOMETRIC, "");
        // ffmpeg takes width x height, so 512 columns by 256 rows give "512x256".
        String size = attributes.getInt(TAG_COLUMNS, 0) + "x" + attributes.getInt(TAG_ROWS, 0);
        attributes.clear();

        String pixelFormat;
        if (samples == 1 && bits == 8) {
            pixelFormat = "gray";
        } else if (samples == 1 && bits == 16) {
            pixelFormat = "gray16le";
        } else if (samples == 3 && bits == 8 && "RGB".equals(photometric)) {
            // Three 8-bit samples are accepted only with RGB photometric; any other photometric
            // value falls through to the refusal.
            pixelFormat = "rgb24";
        } else {
            // Any other layout, such as 16-bit RGB, is refused with its photometric value and bit
            // count.
            throw new FailedException(Language.translate("client.noPreviewPixels",
                    "No preview for %s pixels with %s bits", photometric, bits));
        }
        ProcessData procData = new ProcessData(Config.getConfig().getConvertImageTimeout());
        // The raw file is read as rawvideo of the chosen pixel format and size, and only its first
        // frame is written.
        procData.addCmd(CmdUtils.wrapPath(Ffmpeg.getFfmpegPath()), "-v", Ffmpeg.getLogLevel(), "-hide_banner", "-y",
                "-f", "rawvideo", "-pix_fmt", pixelFormat, "-s", size, "-i", CmdUtils.wrapPath(raw),
                "-frames:v", "1", CmdUtils.wrapPath(jpg));
        CmdUtils.cmd(procData);
        LOG.debug("Raw preview:{}", procData);
        // Success is judged by the output file existing, not by the process result.
        return PathUtils.pathExist(jpg);
    }

    /**
     * True when the video already fits the transfer syntax, so it needs no conversion.
     */
    static boolean validVideo(ConvertData video, String ts) {
        // A syntax outside these four gives false, so it can never be chosen as one the video
        // already fits.
        return switch (ts) {
            case ConfigConstants.TS_100 -> VideoTsValidation.isCorrectTs100(video, false, true);
            case ConfigConstants.TS_101 -> VideoTsValidation.isCorrectTs101(video, false, true);
            case ConfigConstants.TS_102 -> VideoTsValidation.isCorrectTs102(video, true);
            case ConfigConstants.TS_103 -> VideoTsValidation.isCorrectTs103(video, false, true);
            default -> false;
        };
    }

    /**
     * Converts images to JPEG (TS_50) and videos to the DICOM video transfer syntax the request or
     * the station selects, into the temp directory.
     */
    static final class ConvertJob extends StatusService<FileDataExt> {

        ConvertJob() {
            // The job type names the worker thread and appears in the log lines.
            getStatus().setJobType("CONVERT");
        }

        void convert(ConvertFileData data) {
            LOG.debug("Convert data:{}", data);
            // One temp directory holds every output of this run.
            Path tempDir = newTempDir();
            // Each request file is wrapped in a new FileDataExt, which the job updates with the
            // converted path and transfer syntax.
            eachFile(this, data.getFiles().stream().map(FileDataExt::new).toList(),
                    (file, index) -> convertFile(file, data.getTransferSyntax(), tempDir));
        }

        private boolean convertFile(FileDataExt file, String transferSyntax, Path tempDir) {
            Path path = existingPath(file);
            String type = getFileType(file, path);
            boolean done;
            // Images always go to JPEG, even when they already are JPEG, while a video that fits
            // its syntax is left as it is.
            if (ConfigConstants.VIDEO_TYPE.equals(type)) {
                done = convertVideo(file, path, transferSyntax, tempDir);
            } else if (ConfigConstants.IMAGE_TYPE.equals(type)) {
                Path out = tempFile(tempDir, path, "conv", "jpg");
                done = imageToJpg(path, out);
                if (done) {
                    setConverted(file, out, ConfigConstants.TS_50);
                }
            } else {
                // A skipped file counts neither as completed nor as failed.
                file.setMessage("Skip convert - not image or video");
                LOG.debug("Skip convert:{}", file);
                return false;
            }
            if (!done) {
                // The exception makes eachFile record the file as failed with this message.
                throw new FailedException(Language.translate("client.convertFailed", "Failed to convert %s", file.getName()));
            }
            return true;
        }

        private boolean convertVideo(FileDataExt file, Path path, String requestTs, Path tempDir) {
            ConvertData source = new ConvertData(path);
            String ext = PathUtils.getPathExt(path).toUpperCase(Locale.ROOT);
            String ts = selectVideoTs(source, ext, requestTs);
            // A video that already fits keeps its path; only the transfer syntax is set, and it
            // completes with no copy made.
            if (validVideo(source, ts)) {
                file.setTransferSyntax(ts);
                file.setMessage("Video is valid for the transfer syntax");
                return true;
            }
            // The output extension is the one ConfigConstants pairs with the chosen syntax.
            Path out = tempFile(tempDir, path, "conv", ConfigConstants.AUTO_SELECT_VIDEO_EXT_BY_TS.get(ts));
            ConvertData target = new ConvertData(out);
            source.getProcData().setMaxWaitSec(Config.getConfig().getConvertVideoTimeout());
            LOG.info("Convert video {} to {}", path, ts);
            // Any chosen syntax other than the first three goes to the TS_103 converter.
            boolean done = switch (ts) {
                case ConfigConstants.TS_100 -> VideoConvert.convertToMpeg2Ts100(source, target);
                case ConfigConstants.TS_101 -> VideoConvert.convertToMpeg2Ts101(source, target);
                case ConfigConstants.TS_102 -> VideoConvert.convertToMpeg4Ts102(source, target);
                default -> VideoConvert.convertToMpeg4Ts103(source, target);
            };
            if (done) {
                setConverted(file, out, ts);
            }
            return done;
        }

        /**
         * The requested syntax; for AUTO the one its extension selects, else the station's; with
         * neither the one the video already fits, else H.264 High Profile.
         */
        private String selectVideoTs(ConvertData source, String ext, String requestTs) {
            // For example, a request of "auto" for an .MP4 file takes the syntax
            // AUTO_SELECT_VIDEO_TS_BY_EXT lists for MP4; an extension missing there takes the
            // station's syntax.
            String ts = requestTs;
            if (ts.isEmpty() || AUTO_TS.equalsIgnoreCase(ts)) {
                ts = ConfigConstants.AUTO_SELECT_VIDEO_TS_BY_EXT.getOrDefault(ext, station(getSettings()).getVideoTs());
            }
            if (ts.isEmpty() || AUTO_TS.equalsIgnoreCase(ts)) {
                // The order of VIDEO_TS_LIST decides which fitting syntax is found first.
                ts = ConfigConstants.VIDEO_TS_LIST.stream()
                        .filter(item -> validVideo(source, item))
                        .findFirst()
                        .orElse(ConfigConstants.TS_102);
            }
            // A syntax from the request or the station that is not in VIDEO_TS_LIST is refused,
            // which fails the file.
            if (!ConfigConstants.VIDEO_TS_LIST.contains(ts)) {
                throw new IllegalArgumentException(Language.translate("client.unknownVideoTs",
                        "Unsupported video transfer syntax %s", ts));
            }
            return ts;
        }

        private static void setConverted(FileDataExt file, Path out, String ts) {
            file.setPath(out.toString());
            file.setName(out.getFileName().toString());
            file.setTransferSyntax(ts);
        }
    }

    /**
     * Builds DICOM files (image, video, PDF) of one study with ToDicom; one series per file type.
     */
    static final class ToDicomJob extends StatusService<FileDataExtDicom> {

        ToDicomJob() {
            getStatus().setJobType("TODICOM");
        }

        void toDicom(DicomConvertData data) {
            LOG.debug("To DICOM data:{}", data);
            // One temp directory and one StudyData per run, so every file of the request gets the
            // same study UID.
            Path tempDir = newTempDir();
            StudyData study = getStudyData(data, station(getSettings()));
            // One series per file type, kept in the order the types first appear.
            Map<String, SeriesData> series = new LinkedHashMap<>();
            eachFile(this, data.getFiles().stream().map(FileDataExtDicom::new).toList(),
                    (file, index) -> toDicom(data, study, series, file, index, tempDir));
        }

        private boolean toDicom(DicomConvertData data, StudyData study, Map<String, SeriesData> series,
                                FileDataExtDicom file, int index, Path tempDir) {
            Path path = existingPath(file);
            String type = getFileType(file, path);
            if (!ConfigConstants.IMAGE_TYPE.equals(type) && !ConfigConstants.VIDEO_TYPE.equals(type)
                    && !ConfigConstants.PDF_TYPE.equals(type)) {
                file.setMessage("Skip to DICOM - not image, video or PDF");
                LOG.debug("Skip to DICOM:{}", file);
                return false;
            }
            // A new series' index is the map size before it is added: with series number 1 and
            // files image, PDF, image, the image series gets 1 and the PDF series gets 2.
            SeriesData seriesData = series.computeIfAbsent(type, item -> getSeriesData(data, series.size()));
            // The instance number is eachFile's index, which counts skipped files, so a skipped
            // second file leaves instances 1 and 3.
            InstanceData instance = getInstanceData(file, path, type, index, tempDir);
            // Additional attributes are looked up by file id; a false result fails the file.
            if (!ToDicom.convertToDicom(study, seriesData, instance, data.getAdditionalAttributes().get(file.getId()))) {
                throw new FailedException(Language.translate("client.toDicomFailed", "Failed to convert %s to DICOM", file.getName()));
            }
            // The file now names the DICOM output, together with the SOP class and transfer syntax
            // ToDicom used.
            Path out = instance.getFilePathOut().toPath();
            file.setPath(out.toString());
            file.setName(out.getFileName().toString());
            file.setFileType(ConfigConstants.DICOM_TYPE);
            file.setSopClassUid(instance.getSopClassUID());
            file.setTransferSyntax(instance.getTransferSyntaxUID());
            return true;
        }

        private static StudyData getStudyData(DicomConvertData data, StationData station) {
            StudyData study = new StudyData();
            study.setCharset(data.getCharset());
            study.setAccessionNumber(data.getAccessionNumber());
            study.setPatientId(data.getPatientId());
            study.setPatientName(data.getPatientName());
            study.setPatientBirthDate(data.getPatientBirthDate());
            study.setPatientSex(data.getPatientSex());
            study.setStudyId(data.getStudyId());
            study.setStudyDate(data.getStudyDate());
            study.setStudyTime(data.getStudyTime());
            study.setStudyDescription(data.getStudyDescription());
            // Station and institution names fall back to the station's settings.
            study.setStationName(firstNotEmpty(data.getStationName(), station.getStationName()));
            study.setInstitutionName(firstNotEmpty(data.getInstitutionName(), station.getInstitutionName()));
            study.setWorklist(data.getWorklist());
            // A worklist entry brings the study UID the RIS assigned.
            String worklistUid = ToDicom.hasWl(data.getWorklist()) ? data.getWorklist().getStudyUID() : "";
            // The study UID is the request's, then the worklist's, then a newly made one.
            String studyUid = firstNotEmpty(data.getStudyUid(), worklistUid);
            study.setStudyUid(studyUid.isEmpty() ? DicomUID.getStudyUID() : studyUid);
            return study;
        }

        private SeriesData getSeriesData(DicomConvertData data, int index) {
            SeriesData series = new SeriesData();
            // The series UID is made from the series number.
            int number = data.getSeriesNumber() + index;
            series.setSeriesUID(DicomUID.getSeriesUID(number));
            series.setSeriesNumber(number);
            // Modality falls back to the station's.
            series.setModality(firstNotEmpty(data.getModality(), station(getSettings()).getModality()));
            return series;
        }

        private InstanceData getInstanceData(FileDataExtDicom file, Path path, String type, int index, Path tempDir) {
            InstanceData instance = new InstanceData();
            instance.setDataType(type);
            instance.setSopClassUID(getSopClass(type, PathUtils.getPathExt(path)));
            instance.setTransferSyntaxUID(getTransferSyntax(file, path, type));
            instance.setInstanceUID(DicomUID.getImageUID(index));
            instance.setInstanceNumber(index);
            // PDFs have no frame size; images and videos get theirs from VideoInfo.
            if (!ConfigConstants.PDF_TYPE.equals(type)) {
                FileInfoData info = VideoInfo.getInfo(path);
                instance.setColumns(info.getVideoWidth());
                instance.setRows(info.getVideoHeight());
            }
            instance.setFilePathIn(path.toFile());
            // The output is named with the dcm tag, in this run's temp directory.
            instance.setFilePathOut(tempFile(tempDir, path, "dcm", "dcm").toFile());
            return instance;
        }

        /**
         * The station's SOP class for the file: one set for its extension first; else a PDF class
         * for a PDF, the default-for-all class for an image and the other wildcard class for a
         * video. The built-in classes answer when the station has none.
         */
        private String getSopClass(String type, String ext) {
            // The station's classes are tried first; the built-in list answers only when the
            // station's list gives "".
            String sopClass = findSopClass(station(getSettings()).getSopClass(), type, ext);
            if (sopClass.isEmpty()) {
                sopClass = findSopClass(ConfigConstants.SOP_CLASS, type, ext);
            }
            return sopClass;
        }

        private static String findSopClass(List<SOPClassData> classes, String type, String ext) {
            for (SOPClassData item : classes) {
                // First pass: an exact extension match, case ignored, in list order.
                if (item.getFileExt().equalsIgnoreCase(ext)) {
                    return item.getSopClass();
                }
            }
            for (SOPClassData item : classes) {
                boolean pdfClass = ConfigConstants.PDF_TYPE.equalsIgnoreCase(item.getFileExt())
                        || ConfigConstants.SOP_CLASS_PDF.equals(item.getSopClass());
                boolean wildCard = "*".equals(item.getFileExt());
                // Second pass: a PDF takes the first PDF entry, an image the first "*" entry
                // marked default-for-all, and a video the first "*" entry not so marked.
                if (ConfigConstants.PDF_TYPE.equals(type) ? pdfClass
                        : wildCard && (ConfigConstants.IMAGE_TYPE.equals(type) == item.isDefaultForAll())) {
                    return item.getSopClass();
                }
            }
            // "" when neither pass matches.
            return "";
        }

        private static String getTransferSyntax(FileDataExtDicom file, Path path, String type) {
            // PDFs always use TS_DEFAULT.
            if (ConfigConstants.PDF_TYPE.equals(type)) {
                return ConfigConstants.TS_DEFAULT;
            }
            // A syntax set earlier, for example by ConvertJob, wins.
            if (!file.getTransferSyntax().isEmpty()) {
                return file.getTransferSyntax();
            }
            String ext = PathUtils.getPathExt(path).toUpperCase(Locale.ROOT);
            // JPEG images go as they are under TS_50; other image formats need converting first.
            if (ConfigConstants.IMAGE_TYPE.equals(type) && ("JPG".equals(ext) || "JPEG".equals(ext))) {
                return ConfigConstants.TS_50;
            }
            if (ConfigConstants.VIDEO_TYPE.equals(type)) {
                ConvertData video = new ConvertData(path);
                // A video takes the first syntax in VIDEO_TS_LIST it already fits.
                for (String ts : ConfigConstants.VIDEO_TS_LIST) {
                    if (validVideo(video, ts)) {
                        return ts;
                    }
                }
            }
            // For example, a PNG, or a video that fits no syntax, fails here with the hint to
            // convert it first.
            throw new IllegalArgumentException(Language.translate("client.convertFirst",
                    "Convert %s first: no DICOM transfer syntax fits it", file.getName()));
        }
    }

    /**
     * Sends DICOM files to a PACS device with StoreSCU, decompressing first when the device asks.
     */
    public static final class ForwardJob extends StatusService<FileDataExtDicom> {
        /**
         * Set only while a send or a decompress runs; volatile because closeStore reads them on
         * the request thread.
         */
        private volatile StoreSCU storeScu;
        private volatile Decompress decompress;

        public ForwardJob() {
            getStatus().setJobType("FORWARD");
        }

        public void forward(List<FileDataExtDicom> files, BaseDeviceData device, String localAet) {
            LOG.debug("Forward {} files to:{}", files.size(), device);
            // Total is set here, since forward does not go through eachFile.
            getStatus().setTotal(files.size());
            // Keyed by the path actually sent, which is the decompressed copy when there is one,
            // because StoreSCU reports each result by path.
            Map<String, FileDataExtDicom> sending = new LinkedHashMap<>();
            List<Path> middleware = new ArrayList<>();
            // Decompression runs to its end here, before any association opens.
            Map<String, FileDataExtDicom> decompressed = decompressFiles(files, device);

            for (FileDataExtDicom file : files) {
                FileDataExtDicom copy = decompressed.get(file.getId());
                // A file whose decompression failed is failed now and not sent.
                if (copy != null && !copy.getMessage().isEmpty()) {
                    fileDone(new FileDataExtDicom(file), copy.getMessage());
                } else if (copy != null) {
                    // The result entry is a copy of the original, so reported paths stay the
                    // original ones; the decompressed copy's path is only sent and later deleted.
                    sending.put(copy.getPath(), new FileDataExtDicom(file));
                    middleware.add(Paths.get(copy.getPath()));
                } else {
                    sending.put(file.getPath(), new FileDataExtDicom(file));
                }
            }

            String error = FORCE_CLOSE;
            // Nothing to send, or a close already requested, skips the association.
            if (!sending.isEmpty() && !isCloseService()) {
                error = send(device, localAet, sending);
            }
            // Files StoreSCU never reported (association refused, closed) fail with the job error.
            for (FileDataExtDicom file : sending.values()) {
                // An empty error with files still left means StoreSCU returned without reporting
                // them.
                fileDone(file, Common.isEmpty(error) ? "Not sent" : error);
            }
            cleanMiddleware(middleware);
            getStatus().setCompleted(DateTimeUtils.currentDateTime());
        }

        /**
         * Sends the files by path; each one StoreSCU reports leaves sending.
         */
        private String send(BaseDeviceData device, String localAet, Map<String, FileDataExtDicom> sending) {
            try (StoreSCU scu = new StoreSCU(getConnection(localAet, device))) {
                storeScu = scu;
                // Each report removes its path from sending; a path reported twice, or one never
                // listed, is ignored.
                scu.query(new ArrayList<>(sending.keySet()), (fileName, error) -> {
                    FileDataExtDicom file = sending.remove(fileName.getPath());
                    if (file != null) {
                        fileDone(file, error);
                    }
                }, 0);
                return "";
            } catch (Exception e) {
                LOG.error("Failed to forward to:{}", device, e);
                // The exception becomes the job error and is returned, so every file still waiting
                // fails with it.
                getStatus().setError(Common.getString(e.getMessage()));
                return getStatus().getError();
            } finally {
                storeScu = null;
            }
        }

        private Map<String, FileDataExtDicom> decompressFiles(List<FileDataExtDicom> files, BaseDeviceData device) {
            Map<String, FileDataExtDicom> result = new HashMap<>();
            // Only a PACS device with its decompress flag set gets decompressed copies; otherwise
            // every file is sent as it is.
            if (!(device instanceof PacsDeviceData pacs) || !pacs.isDecompress() || files.isEmpty()) {
                return result;
            }
            // Published in the field so closeStore can stop it while it runs.
            decompress = new Decompress();
            decompress.convert(files);
            // Completed carry the decompressed copy; failed keep their message; skipped ones
            // (already uncompressed, video) are sent as they are.
            decompress.getStatus().getCompletedFiles().forEach(item -> {
                // An empty message marks success for the check in forward.
                item.setMessage("");
                result.put(item.getId(), item);
            });
            decompress.getStatus().getFailedFiles().forEach(item -> {
                // A failure without a message still gets one, so forward can tell it apart from a
                // success.
                item.setMessage(firstNotEmpty(item.getMessage(), "Failed to decompress"));
                result.put(item.getId(), item);
            });
            decompress = null;
            return result;
        }

        /**
         * Called from the job thread and from StoreSCU's callback; synchronized so the
         * read-then-write of the processed count loses no step.
         */
        private synchronized void fileDone(FileDataExtDicom file, String error) {
            file.setMessage(error);
            if (Common.isEmpty(error)) {
                getStatus().setCompletedFile(file);
            } else {
                getStatus().setFailedFile(file);
            }
            getStatus().setProcessed(getStatus().getProcessed() + 1);
        }

        /**
         * Decompressed copies are always removed; with cleanTempMiddlewareFiles also the sent
         * files that lie in the temp directory.
         */
        private void cleanMiddleware(List<Path> middleware) {
            middleware.forEach(PathUtils::deletePath);
            if (getSettings() != null && station(getSettings()).isCleanTempMiddlewareFiles()) {
                // Completed entries carry the original paths, so this removes originals that lie
                // in temp, such as files an earlier conversion wrote there; files outside temp
                // stay.
                getStatus().getCompletedFiles().stream().map(FileData::getPath).filter(ClientServices::inTemp)
                        .forEach(item -> PathUtils.deletePath(Paths.get(item)));
            }
        }

        void closeStore() {
            // The flag is set first, so a forward that has not reached the send yet skips it.
            setCloseService(true);
            // Read into locals because the job thread sets these fields to null when it is done
            // with them.
            Decompress running = decompress;
            if (running != null) {
                running.setCloseService(true);
            }
            StoreSCU scu = storeScu;
            if (scu != null) {
                scu.closeAll();
            }
        }
    }

    /**
     * Writes updated copies of DICOM files into temp: per study the values the client set, the
     * worklist it chose, or a blanked patient identity.
     */
    static final class UpdateJob extends StatusService<FileData> {

        UpdateJob() {
            getStatus().setJobType("UPDATE");
        }

        void update(UpdateData data) {
            LOG.debug("Update data:{}", data);
            // Files are indexed by id; a repeated id keeps the last one.
            Map<String, FileData> sources = new HashMap<>();
            data.getFiles().forEach(item -> sources.put(item.getId(), item));
            // Each file the studies name, as a copy, with the tags of its study.
            Map<FileData, List<ChangeTag>> files = new LinkedHashMap<>();
            for (UpdateDicomData study : data.getStudiesTags()) {
                List<ChangeTag> tags = getChangeTags(study);
                for (String fileId : study.getFileIds()) {
                    // An id missing from the files is given null tags, and updateFile fails such a
                    // file with "Unknown file id".
                    FileData file = new FileData(sources.get(fileId));
                    file.setId(fileId);
                    files.put(file, sources.containsKey(fileId) ? tags : null);
                }
            }
            Path tempDir = newTempDir();
            // The tags are fetched with the same key object the loop stored.
            eachFile(this, new ArrayList<>(files.keySet()), (file, index) -> updateFile(file, files.get(file), tempDir));
        }

        private boolean updateFile(FileData file, List<ChangeTag> tags, Path tempDir) {
            if (tags == null) {
                throw new IllegalArgumentException(Language.translate("client.unknownFileId", "Unknown file id %s", file.getId()));
            }
            Path path = Paths.get(file.getPath());
            // The source file is left as it is; the updated copy goes into this run's temp
            // directory, and the file now points at it.
            Path out = tempFile(tempDir, path, "upd", "dcm");
            BaseAttributes.updateData(path.toFile(), out.toFile(), tags);
            file.setPath(out.toString());
            file.setName(out.getFileName().toString());
            return true;
        }

        /**
         * Worklist values first, then the blanked identity, then the client's values (null means
         * unchanged), so a later value wins.
         */
        private static List<ChangeTag> getChangeTags(UpdateDicomData study) {
            List<ChangeTag> tags = new ArrayList<>();
            WorklistData wl = study.getWorklist();
            if (ToDicom.hasWl(wl)) {
                // Invalid worklist items are removed before their values are copied.
                WorklistQuery.removeInvalidWorklistItems(wl);
                addWorklistTags(tags, wl);
            }
            if (study.isAnonymize()) {
                // For example, with anonymize and patient id "P1", the blank id is added first and
                // "P1" later, so the file gets P1.
                PATIENT_IDENTITY.forEach(tag -> tags.add(new ChangeTag(tag, "")));
            }
            // addTag skips only null, so an empty string from the client blanks the tag.
            addTag(tags, TAG_CHARSET, study.getCharset());
            addTag(tags, TAG_ACCESSION_NUMBER, study.getAccessionNumber());
            addTag(tags, TAG_PATIENT_ID, study.getPatientId());
            // Names are joined by collectAllNames, and the dates and times below are reformatted
            // to DICOM form.
            addTag(tags, TAG_PATIENT_NAME, study.getPatientName() == null ? null : study.getPatientName().collectAllNames());
            addTag(tags, TAG_PATIENT_BIRTH_DATE, study.getPatientBirthDate() == null ? null
                    : DateTimeUtils.reformatToDateDicom(study.getPatientBirthDate()));
            addTag(tags, TAG_PATIENT_SEX, study.getPatientSex());
            addTag(tags, TAG_STUDY_UID, study.getStudyUid());
            addTag(tags, TAG_STUDY_ID, study.getStudyId());
            addTag(tags, TAG_STUDY_DATE, study.getStudyDate() == null ? null
                    : DateTimeUtils.reformatToDateDicom(study.getStudyDate()));
            addTag(tags, TAG_STUDY_TIME, study.getStudyTime() == null ? null
                    : DateTimeUtils.reformatToTimeDicom(study.getStudyTime()));
            addTag(tags, TAG_STUDY_DESCRIPTION, study.getStudyDescription());
            return tags;
        }

        private static void addWorklistTags(List<ChangeTag> tags, WorklistData wl) {
            // Worklist values go through addValue, which skips empty ones, so the worklist never
            // blanks a tag.
            addValue(tags, TAG_PATIENT_NAME, collectNames(wl.getPatientName()));
            addValue(tags, TAG_PATIENT_ID, wl.getPatientID());
            addValue(tags, TAG_ISSUER_OF_PATIENT_ID, wl.getPatientIssuerOfPatientID());
            addValue(tags, TAG_PATIENT_BIRTH_DATE, DateTimeUtils.reformatToDateDicom(wl.getPatientBirthDate()));
            addValue(tags, TAG_PATIENT_SEX, wl.getPatientSex());
            addValue(tags, TAG_PATIENT_WEIGHT, wl.getPatientWeight());
            addValue(tags, TAG_MEDICAL_ALERTS, wl.getMedicalAlerts());
            addValue(tags, TAG_ALLERGIES, wl.getAllergies());
            addValue(tags, TAG_PATIENT_HISTORY, wl.getAdditionalPatientHistory());
            addValue(tags, TAG_PREGNANCY_STATUS, wl.getPregnancyStatus());
            addValue(tags, TAG_PATIENT_STATE, wl.getPatientState());
            addValue(tags, TAG_ADMISSION_ID, wl.getAdmissionID());
            addValue(tags, TAG_ACCESSION_NUMBER, wl.getStudyAccessionNumber());
            addValue(tags, TAG_STUDY_UID, wl.getStudyUID());
            addValue(tags, TAG_REFERRING_PHYSICIAN, collectNames(wl.getReferringPhysicianName()));
        }

        private static String collectNames(PersonData name) {
            // A missing name gives "", which addValue then skips.
            return name == null ? "" : name.collectAllNames();
        }

        private static void addValue(List<ChangeTag> tags, int tag, String value) {
            if (!Common.isEmpty(value)) {
                tags.add(new ChangeTag(tag, value, true));
            }
        }

        private static void addTag(List<ChangeTag> tags, int tag, String value) {
            if (value != null) {
                tags.add(new ChangeTag(tag, value, true));
            }
        }
    }
}
