/*
 * Keeps one lazily created LicenseService in a static field, shared by every static method, along
 * with the id of the connected client. getLicense builds the service from StationConfiguration on
 * first use, registers a change listener that calls ClientServices.updateClientDemo, and then
 * starts it. loadLicense, about, getPath, registerLicense and isDemo all reach the service through
 * getLicense. about copies the license data into an InfoData with fixed product names and
 * versions, and registerLicense activates the serial read from a JSON body. closeLicense,
 * reloadLicense and close read the field directly instead.
 */
package com.ellerel.sendtopacs.api.license;

import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.service.LicenseService;
import com.ellerel.license.service.types.LicenseInfoData;
import com.ellerel.license.util.CommonUtils;
import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.license.types.InfoData;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unused", "java:S6548"})
public final class InfoService implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(InfoService.class);

  // An empty value means no client is connected; about reports connected as 0 while this is blank
  // and 1 for any other value.
  private static String clientId = "";
  private static LicenseService licService;

  private InfoService() {
  }

  public static void loadLicense() {
    getLicense();
  }

  public static InfoData about() {
    LicenseInfoData licData = getLicense().getInfo();

    InfoData licInfo = new InfoData();
    licInfo.setEndUser(licData.getEndUser());
    licInfo.setDistributor(licData.getDistributor());
    licInfo.setConnected(Common.isBlank(clientId) ? 0 : 1);
    licInfo.setDocker(licData.isDocker());
    licInfo.setMaxConnection(licData.getMaxConnection());
    licInfo.setMaxConnectionName(licData.getMaxConnectionName());
    licInfo.setDemo(licData.isDemo());
    licInfo.setValidTo(licData.getValidTo());
    licInfo.setUpdateTo(licData.getUpdateTo());
    licInfo.setSerial(licData.getSerial());
    licInfo.setReleaseDate(licData.getReleaseDate());
    licInfo.setSoftware("MedDream");
    licInfo.setVersion("8.3.0");
    licInfo.setFunctionSoftware("SendToPACS");
    licInfo.setFunctionVersion("2.8.0");
    licInfo.setOnline(licData.isOnline());
    licInfo.setRebranded(licData.isRebranded());
    licInfo.setUsedAsModule(licData.isUsedAsModule());
    licInfo.setReleaseDate(licData.getReleaseDate());
    licInfo.setModuleNames(licData.getModuleNames());

    List<String> names = new ArrayList<>();
    List<BaseModuleData> modules = licData.getModules();
    // Module names are set only when the license lists modules; with an empty list the InfoData
    // keeps its own empty default.
    if (!modules.isEmpty()) {
      for (BaseModuleData item : modules) {
        names.add(item.getName());
      }

      licInfo.setModules(names);
    }

    LOG.debug("About:{}", licInfo);
    return licInfo;
  }

  public static Path getPath() {
    return getLicense().getLicense().getPath();
  }

  // Synchronized so that concurrent first calls create and start only one service; the change
  // listener is registered before start is called.
  public static synchronized LicenseService getLicense() {
    if (licService == null) {
      licService = new LicenseService(new StationConfiguration());
      licService.getChanges()
          .addOnChangeUpdate(oldData -> ClientServices.updateClientDemo());
      licService.start();
    }

    return licService;
  }

  // A missing serial key is passed on as an empty string, and the reply map holds a single
  // translated message entry.
  public static Map<String, Object> registerLicense(String jsonString) {
    Map<String, Object> activationData =
        ObjectUtils.parseJson(jsonString, ObjectUtils.HASH_MAP_TYPE_REFERENCE);
    CommonValidator.nullBadJsonFormat(activationData);
    LOG.info("Register license for station:{}", activationData);

    getLicense().activateLicense(CommonUtils.getMapString(activationData, "serial",
        ""));

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("message", Language.translate(
        "license.success", "License updated successfully"));
    LOG.debug("Activated:{}", result);
    return result;
  }

  public static boolean isDemo() {
    return getLicense().isDemo();
  }

  // Does nothing when the service was never created, and leaves the field set after closing it.
  public static void closeLicense() {
    if (licService != null) {
      licService.close();
    }
  }

  public static void connectLicense(String clientId) {
    InfoService.clientId = clientId;
    LOG.debug("Connected:{}", clientId);
  }

  public static void disconnect() {
    InfoService.clientId = "";
  }

  // Reloads only when the license file reports a change; it uses the field directly, so getLicense
  // must have run first.
  public static void reloadLicense() {
    if (licService.getLicense().fileChanged()) {
      licService.reloadLicense();
    }
  }

  @Override
  public void close() {
    disconnect();
    licService.close();
  }
}
