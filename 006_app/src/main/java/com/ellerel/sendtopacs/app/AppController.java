/*
 * Serves the local web interface and its JSON endpoints, mostly passing each request body to a
 * static ClientServices or InfoService method and wrapping the result in a 200 response. Startup
 * runs once the application is ready: language, config and license load first, then the started
 * flag is raised and one StationSettings instance is filled and handed to ClientServices.client
 * and to a FileAutoForward. Several endpoints turn an OutOfMemoryError into an error response. A
 * failed startup or a /close call releases the license and client services before the process
 * exits.
 */
package com.ellerel.sendtopacs.app;

import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.dicom.EchoService;
import com.ellerel.sendtopacs.api.dicom.types.EchoServiceData;
import com.ellerel.sendtopacs.api.files.FileAutoForward;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
public class AppController implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(AppController.class);
    private final ApplicationContext appContext;
    /**
     * Set to true only after language, config and license have all loaded without error, and never
     * reset. /active reports it, and /connect does nothing while it is false.
     */
    private boolean started = false;
    /**
     * Null until doAfterStartup builds it. The settings updater reads this field when it runs, and
     * the field is assigned before the updater is registered.
     */
    private FileAutoForward autoForward;
    /**
     * Created with the controller and passed to ClientServices.client and the FileAutoForward
     * during startup. /settings/data reads this same instance.
     */
    private final StationSettings settings;

    public AppController(ApplicationContext appContext) {
        this.appContext = appContext;
        this.settings = new StationSettings();
    }

    /**
     * Runs after Spring reports the application ready, so the web server already answers requests
     * while this works. Any exception from these steps is logged and shuts the whole process down.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void doAfterStartup() {
        try {
            Config.loadLanguage();
            Config.loadConfigData();
            InfoService.loadLicense();
            started = true;
            // The settings are completed with private config and loaded data before they are
            // handed to the client and to FileAutoForward.
            settings.setPrivateConfigData(Config.getPrivateData(""));
            settings.loadSettingsData();
            ClientServices.client.setSettings(settings);
            autoForward = new FileAutoForward(settings);
            // After a settings update, the updater refreshes the client's monitor and calls start
            // on the same FileAutoForward again. So start runs once at startup and again on each
            // update that triggers it.
            settings.setSettingsUpdater(() -> {
                ClientServices.client.updateMonitor();
                autoForward.start();
            });
            LOG.debug("Private config:{}", settings.getPrivateConfigData());
            autoForward.start();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            closeJavaApp();
        }
    }

    /**
     * Releases license and client resources, then lets SpringApplication.exit close the context
     * and passes its exit code to System.exit. If either step throws, the exception goes to
     * Response.getError and the process exits with status 0.
     */
    private void closeJavaApp() {
        try {
            close();
            System.exit(SpringApplication.exit(appContext));
        } catch (Exception e) {
            Response.getError(e);
            System.exit(0);
        }
    }

    @GetMapping(value = "/")
    public ModelAndView index() {
        return new ModelAndView("index");
    }

    /**
     * Shuts down the whole application from within this request through closeJavaApp.
     */
    @GetMapping(value = "/close", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> closeApp() {
        // graceful close
        closeJavaApp();
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    @GetMapping(value = "/active", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> checkActive() {
        Map<String, Object> active = new HashMap<>();
        active.put("active", started);
        return new ResponseEntity<>(active, HttpStatus.OK);
    }

    @PostMapping(value = "/connect", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> connect(@RequestBody String jsonStringData) {
        // Until startup has finished, the route returns an empty JSON object and does nothing
        // else.
        if (!started) {
            return new ResponseEntity<>(new HashMap<>(0), HttpStatus.OK);
        }
        // If CmdUtils.numberOfApplication reports more than one for the executable name, the
        // connect stops here with a message. The response is still HTTP 200, and no license or
        // client state has been touched.
        int connected = CmdUtils.numberOfApplication("SendToPACS.exe");
        if (connected > 1) {
            Map<String, Object> result = new HashMap<>(1);
            result.put("message", "One application already running");
            LOG.error("{}", result);
            return new ResponseEntity<>(result, HttpStatus.OK);
        }

        // Any earlier license connection is dropped before a new one is opened under a fresh
        // client id.
        InfoService.disconnect();
        // The id is the result of Common.randomAlphaNumeric(10) followed by the current time in
        // milliseconds. For example, "Ab3dE5gH7j" and 1234567890123 give
        // "Ab3dE5gH7j1234567890123".
        final String clientId = Common.randomAlphaNumeric(10) + System.currentTimeMillis();
        InfoService.connectLicense(clientId);
        // The license is reloaded after connecting. Only then is the client configured from the
        // request body, and its info is returned.
        InfoService.reloadLicense();
        ClientServices.setClient(jsonStringData);
        return new ResponseEntity<>(ClientServices.getClientInfoData(), HttpStatus.OK);
    }

    @GetMapping(value = "/disconnect", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> disconnect() {
        // Drops the license connection first, then closes the client services, and answers 204
        // with no body.
        InfoService.disconnect();
        ClientServices.close();
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    @GetMapping(value = "/about", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> about() {
        return new ResponseEntity<>(InfoService.about(), HttpStatus.OK);
    }

    @PostMapping(value = "/license", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> register(@RequestBody(required = false) String jsonStringData) {
        final Object data = InfoService.registerLicense(jsonStringData);
        return new ResponseEntity<>(data, HttpStatus.OK);
    }

    @GetMapping(value = "/settings/data", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getStationSettings() {
        // Reads from the controller's own StationSettings instance, not through ClientServices.
        StationSettingsData data = settings.getSettings();
        LOG.debug("Settings:{}", data);
        return new ResponseEntity<>(data, HttpStatus.OK);
    }

    @PostMapping(path = "/settings", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> setStationSettings(@RequestBody String jsonStringData) {
        return new ResponseEntity<>(ClientServices.setClientSettings(jsonStringData), HttpStatus.OK);
    }

    @GetMapping(value = "/forward/status", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getForward() {
        return new ResponseEntity<>(ClientServices.getForwardStatus(), HttpStatus.OK);
    }

    @GetMapping(value = "/forward/close", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> forwardClose() {
        return new ResponseEntity<>(ClientServices.forwardClose(), HttpStatus.OK);
    }

    @PostMapping(path = "/forward", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> setForward(@RequestBody String jsonStringData) {
        return new ResponseEntity<>(ClientServices.forward(jsonStringData), HttpStatus.OK);
    }

    @GetMapping(value = "/decompress/status", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getDecompress() {
        return new ResponseEntity<>(ClientServices.getDecompressStatus(), HttpStatus.OK);
    }

    @GetMapping(value = "/decompress/close", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> decompressClose() {
        return new ResponseEntity<>(ClientServices.decompressClose(), HttpStatus.OK);
    }

    @PostMapping(path = "/decompress", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> setDecompress(@RequestBody String jsonStringData) {
        return new ResponseEntity<>(ClientServices.decompress(jsonStringData), HttpStatus.OK);
    }

    @GetMapping(value = "/convert/status", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getConvert() {
        return new ResponseEntity<>(ClientServices.getConvertStatus(), HttpStatus.OK);
    }

    @GetMapping(value = "/convert/close", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> convertClose() {
        return new ResponseEntity<>(ClientServices.convertClose(), HttpStatus.OK);
    }

    @PostMapping(path = "/convert", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> setConvert(@RequestBody String jsonStringData) {
        return new ResponseEntity<>(ClientServices.convert(jsonStringData), HttpStatus.OK);
    }

    @GetMapping(value = "/todicom/status", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getToDicom() {
        return new ResponseEntity<>(ClientServices.getToDicomStatus(), HttpStatus.OK);
    }

    @GetMapping(value = "/todicom/close", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> toDicomClose() {
        return new ResponseEntity<>(ClientServices.toDicomClose(), HttpStatus.OK);
    }

    @PostMapping(path = "/todicom", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> setToDicom(@RequestBody String jsonStringData) {
        return new ResponseEntity<>(ClientServices.toDicom(jsonStringData), HttpStatus.OK);
    }

    @GetMapping(value = "/updatedicom/status", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getUpdateDicom() {
        return new ResponseEntity<>(ClientServices.getUpdateDicomStatus(), HttpStatus.OK);
    }

    @GetMapping(value = "/updatedicom/close", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> updateDicomClose() {
        return new ResponseEntity<>(ClientServices.updateDicomClose(), HttpStatus.OK);
    }

    @PostMapping(path = "/updatedicom", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> setUpdateDicom(@RequestBody String jsonStringData) {
        // Only OutOfMemoryError is turned into an error response here. Any other exception
        // propagates out of the method.
        try {
            return new ResponseEntity<>(ClientServices.dicomUpdate(jsonStringData), HttpStatus.OK);
        } catch (OutOfMemoryError e) {
            return Response.getError(e);
        }
    }

    @PostMapping(path = "/worklist", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getWorklist(@RequestBody String jsonStringData) {
        // Makes the same service call as /findWorklist, and also logs each request at debug level.
        LOG.debug("POST /worklist");
        try {
            return new ResponseEntity<>(ClientServices.worklist(jsonStringData), HttpStatus.OK);
        } catch (OutOfMemoryError e) {
            return Response.getError(e);
        }
    }

    @PostMapping(path = "/scan", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getScan(@RequestBody String jsonStringData) {
        try {
            return new ResponseEntity<>(ClientServices.scanFiles(jsonStringData), HttpStatus.OK);
        } catch (OutOfMemoryError e) {
            return Response.getError(e);
        }
    }

    @GetMapping(value = "/charset", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getCharset() {
        return new ResponseEntity<>(StationSettings.getCharset(), HttpStatus.OK);
    }

    @GetMapping(value = "/monitor", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getMonitor() {
        return new ResponseEntity<>(ClientServices.monitorStatus(), HttpStatus.OK);
    }

    @PostMapping(path = "/findWorklist", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> findWorklist(@RequestBody String jsonStringData) {
        try {
            return new ResponseEntity<>(ClientServices.worklist(jsonStringData), HttpStatus.OK);
        } catch (OutOfMemoryError e) {
            return Response.getError(e);
        }
    }

    @PostMapping(path = "/echo", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getEcho(@RequestBody String jsonStringData) {
        // The parsed body goes through CommonValidator.nullBadJsonFormat before any of its fields
        // is read. When Common.isEmpty reports the local AET empty, it is replaced by the station
        // AET from the client settings, and the echo then runs with that data.
        final EchoServiceData data = ObjectUtils.parseJson(jsonStringData, EchoServiceData.class);
        CommonValidator.nullBadJsonFormat(data);
        if (Common.isEmpty(data.getLocalAet())) {
            data.setLocalAet(ClientServices.getClientSettings().getSettings().getStation().getAet());
        }
        return new ResponseEntity<>(EchoService.makeEcho(data), HttpStatus.OK);
    }

    @PostMapping(path = "/deleteFiles", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> deleteFiles(@RequestBody String jsonStringData) {
        // Answers with an empty JSON object rather than 204, and any result of the cleanup is not
        // passed on.
        ClientServices.cleanFiles(jsonStringData);
        return new ResponseEntity<>(new HashMap<>(), HttpStatus.OK);
    }

    @GetMapping(path = "/deleteTemp", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> deleteFiles() {
        ClientServices.cleanTemp();
        return new ResponseEntity<>(new HashMap<>(), HttpStatus.OK);
    }

    @PostMapping(path = "/thumbnail", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getThumbnail(@RequestBody String jsonStringData) {
        try {
            return new ResponseEntity<>(ClientServices.thumbnail(jsonStringData), HttpStatus.OK);
        } catch (OutOfMemoryError e) {
            return Response.getError(e);
        }
    }

    @PostMapping(path = "/raw", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getRaw(@RequestBody String jsonStringData) {
        try {
            return new ResponseEntity<>(ClientServices.pixelData(jsonStringData), HttpStatus.OK);
        } catch (OutOfMemoryError e) {
            return Response.getError(e);
        }
    }

    @PostMapping(path = "/tags", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getTags(@RequestBody String jsonStringData) {
        try {
            return new ResponseEntity<>(ClientServices.readTags(jsonStringData), HttpStatus.OK);
        } catch (OutOfMemoryError e) {
            return Response.getError(e);
        }
    }

    @PostMapping(path = "/mediainfo", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getInfo(@RequestBody String jsonStringData) {
        return new ResponseEntity<>(ClientServices.readMediaInfo(jsonStringData), HttpStatus.OK);
    }

    // /checkAttribute
    @PostMapping(value = "/checkAttribute", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> checkAttribute(@RequestBody String jsonStringData) {
        try {
            return new ResponseEntity<>(ClientServices.validateAttribute(jsonStringData), HttpStatus.OK);
        } catch (OutOfMemoryError e) {
            return Response.getError(e);
        }
    }

    @GetMapping(path = "/generatePtient", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> generatePatient() {
        return new ResponseEntity<>(ClientServices.generatePatient(), HttpStatus.OK);
    }

    /**
     * Each release step has its own try block, so a failing license close still lets
     * ClientServices.close run, and failures are logged only at trace level. Spring also calls
     * close on an AutoCloseable bean when the context shuts down. So after closeJavaApp, both
     * steps can run a second time.
     */
    @Override
    public void close() {
        try {
            InfoService.closeLicense();
        } catch (Exception e) {
            LOG.trace("Failed to shutDown:InfoService.closeLicense", e);
        }
        try {
            ClientServices.close();
        } catch (Exception e) {
            LOG.trace("Failed to shutDown:ClientServices.close", e);
        }
    }

}
