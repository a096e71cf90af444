/*
 * Gives the license service a fixed product name, version and release date, and reads the license
 * directory and server addresses from the current Config on each call.
 */
package com.ellerel.sendtopacs.api.license;

import com.ellerel.license.decoder.DecodeConfig;
import com.ellerel.license.modules.Modules;
import com.ellerel.license.modules.config.BaseModuleConfigData;
import com.ellerel.license.service.LicenseConfiguration;
import com.ellerel.sendtopacs.api.settings.Config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("java:S6548")
public class StationConfiguration implements LicenseConfiguration {

  @Override
  public Path getLicFilePath() {
    // The license file is always named SendToPACS.lic inside the configured license directory.
    return Config.getConfig().getLicDir().resolve("SendToPACS.lic");
  }

  @Override
  public String getLicServerUrl() {
    return Config.getConfig().getLicUrl();
  }

  @Override
  public String getLicStatisticServerUrl() {
    return Config.getConfig().getStatisticUrl();
  }

  @Override
  public String getSoftware() {
    return "SendToPACS";
  }

  @Override
  public String getVersion() {
    return "2.8.0";
  }

  @Override
  public String getReleaseDate() {
    return "2023-10-25";
  }

  @Override
  public Map<Modules, BaseModuleConfigData> getModuleConfig() {
    // An empty map, so no module settings are passed to the license service.
    return new LinkedHashMap<>(0);
  }

  @Override
  public DecodeConfig getDecoderConfig() {
    // A new DecoderConfig is built on every call.
    return new DecoderConfig();
  }

  @Override
  public boolean runInstanceLock() {
    return false;
  }
}
