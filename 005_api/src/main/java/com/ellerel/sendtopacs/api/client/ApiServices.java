/*
 * Runs the HTTP API's jobs synchronously on the calling thread: each method parses its JSON body,
 * fills in what the request leaves empty from the client's station settings, and returns only the
 * finished result. worklist hands its body to ClientServices, and makeEcho hands its body to
 * EchoService after filling in the local AE title. convertDicomSend chains a ConvertJob, a
 * ToDicomJob and a ForwardJob made fresh for each call and run directly, not through startJob, so
 * it is not refused while the client's own background job of the same kind runs. It folds each
 * step's per-file outcome into one JobStatus. The state it shares with ClientServices is the
 * client's settings and temp root.
 */
package com.ellerel.sendtopacs.api.client;

import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.client.types.ConvertAndSend;
import com.ellerel.sendtopacs.api.dicom.EchoService;
import com.ellerel.sendtopacs.api.dicom.types.EchoServiceData;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.files.FileScanner;
import com.ellerel.sendtopacs.api.files.types.ConvertFileData;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.ObjectUtils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The jobs of the HTTP API (only served with API credentials set); each runs to its end before it
 * answers.
 */
public final class ApiServices {
    private static final Logger LOG = LoggerFactory.getLogger(ApiServices.class);

    private ApiServices() {
    }

    public static List<WorklistData> worklist(String jsonString) {
        return ClientServices.worklist(jsonString);
    }

    public static Object makeEcho(String jsonString) {
        EchoServiceData data = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, EchoServiceData.class));
        // An empty local AE title in the request takes the station's.
        if (Common.isEmpty(data.getLocalAet())) {
            data.setLocalAet(ClientServices.station(ClientServices.getClientSettings()).getAet());
        }
        return EchoService.makeEcho(data);
    }

    /**
     * Scans fileList, converts images and videos, makes DICOM of them and of PDFs with the
     * request's study data, and sends these and the DICOM files found to the device. The outcome
     * per file: completed = sent, failed with the message of the step that failed.
     */
    public static JobStatus<FileDataExtDicom> convertDicomSend(String jsonString) {
        ConvertAndSend data = CommonValidator.nullBadJsonFormat(ObjectUtils.parseJson(jsonString, ConvertAndSend.class));
        StationSettings settings = ClientServices.getClientSettings();
        // Valid device data in the request wins over deviceId; an unknown id is refused by the
        // settings before any work starts.
        BaseDeviceData device = ClientServices.getPacsDevice(settings, data.getDeviceId(), data.getDeviceData());
        // The local AE title is the request's, else the station's, else "".
        String localAet = ClientServices.firstNotEmpty(data.getLocalAet(), ClientServices.station(settings).getAet());

        JobStatus<FileDataExtDicom> result = new JobStatus<>();
        result.setJobType("CONVERTSEND");
        result.setStarted(DateTimeUtils.currentDateTime());
        // The listed paths are scanned with the client's temp root; total counts every file found,
        // including ones no step will handle.
        List<FileDataExtDicom> found = FileScanner.getFiles(data.getFileList(), ClientServices.client.getRootTempDir()).getFiles();
        result.setTotal(found.size());
        LOG.info("Convert and send {} files to:{}", found.size(), device);

        List<FileDataExtDicom> toSend = new ArrayList<>();
        List<FileDataExtDicom> toDicom = new ArrayList<>();
        ConvertFileData convertData = new ConvertFileData();
        for (FileDataExtDicom file : found) {
            // A file type given in the request wins; without one the extension decides, and an
            // unknown extension with DICOM content counts as DICOM.
            String type = ClientServices.getFileType(file, Paths.get(file.getPath()));
            // DICOM files go straight to sending, PDFs only need wrapping into DICOM, and
            // everything else tries conversion first.
            if (ConfigConstants.DICOM_TYPE.equals(type)) {
                toSend.add(file);
            } else if (ConfigConstants.PDF_TYPE.equals(type)) {
                toDicom.add(file);
            } else {
                // ConvertJob skips files that are neither image nor video; such a file ends
                // neither completed nor failed, so it is missing from the result. For example, 3
                // files found with one text file among them give total 3 and processed at most 2.
                convertData.getFiles().add(file);
            }
        }

        ClientServices.ConvertJob convert = new ClientServices.ConvertJob();
        convert.setSettings(settings);
        convert.convert(convertData);
        // Converted files carry their new path and transfer syntax into the DICOM step.
        convert.getStatus().getCompletedFiles().forEach(item -> toDicom.add(dicomData(item)));
        // A file that failed conversion is reported now and goes no further.
        convert.getStatus().getFailedFiles().forEach(item -> result.setFailedFile(dicomData(item)));

        ClientServices.ToDicomJob dicom = new ClientServices.ToDicomJob();
        dicom.setSettings(settings);
        // The request's file list is replaced, so ToDicomJob applies the request's study data only
        // to the PDFs and the converted files.
        data.setFiles(toDicom);
        dicom.toDicom(data);
        // Completed files now point at the DICOM files ToDicomJob wrote.
        toSend.addAll(dicom.getStatus().getCompletedFiles());
        dicom.getStatus().getFailedFiles().forEach(result::setFailedFile);

        ClientServices.ForwardJob forward = new ClientServices.ForwardJob();
        forward.setSettings(settings);
        // forward reports the files it gets as completed or failed, including those the
        // association never sent.
        forward.forward(toSend, device, localAet);
        forward.getStatus().getCompletedFiles().forEach(result::setCompletedFile);
        forward.getStatus().getFailedFiles().forEach(result::setFailedFile);
        // The job error comes from the forward step only; conversion and DICOM failures show only
        // per file.
        result.setError(forward.getStatus().getError());

        // Counted here from the merged lists, not from the steps' own counters.
        result.setProcessed(result.getCompletedFiles().size() + result.getFailedFiles().size());
        result.setCompleted(DateTimeUtils.currentDateTime());
        LOG.info("Convert and send:{}", result);
        return result;
    }

    /**
     * Copies the fields FileDataExt has into a new FileDataExtDicom; the DICOM-only fields, such
     * as the SOP class, stay at their defaults until ToDicomJob sets them.
     */
    private static FileDataExtDicom dicomData(FileDataExt file) {
        FileDataExtDicom data = new FileDataExtDicom();
        data.setId(file.getId());
        data.setName(file.getName());
        data.setPath(file.getPath());
        data.setDateTime(file.getDateTime());
        data.setFileType(file.getFileType());
        data.setTransferSyntax(file.getTransferSyntax());
        data.setMessage(file.getMessage());
        return data;
    }
}
