/*
 * Mutable holder for the license summary that InfoService.about fills in and returns. String
 * getters pass each field through Common.getString, while the distributor, end-user and module
 * getters create and store an empty object when the field is null, so callers never get null from
 * them. Defaults apply to anything left unset: demo starts true, maxConnectionName starts as "0",
 * and modules starts as an empty list.
 */
package com.ellerel.sendtopacs.api.license.types;

import com.ellerel.license.service.types.DistributorData;
import com.ellerel.license.service.types.EndUserData;
import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"java:S1168", "unused"})
public class InfoData {

  private int maxConnection;
  // Defaults to "0" so the getter has a value before the license sets one.
  private String maxConnectionName = "0";
  // Set by InfoService.about to 0 when no client id is stored and to 1 otherwise.
  private int connected;
  private String software;
  private String functionSoftware;
  private String version;
  private String functionVersion;
  private String releaseDate;
  private String serial;
  private String updateTo;
  private String validTo;
  private boolean rebranded;
  private boolean usedAsModule;
  private boolean docker;
  private boolean online;
  // Starts true, so an InfoData that is never filled in reads as a demo license.
  private boolean demo = true;
  private String moduleNames;
  private DistributorData distributor;
  private EndUserData endUser;
  // Starts empty so a license with no modules still yields an empty list.
  private List<String> modules = new ArrayList<>(0);

  public String getMaxConnectionName() {
    return Common.getString(maxConnectionName);
  }

  public String getSoftware() {
    return Common.getString(software);
  }

  public String getVersion() {
    return Common.getString(version);
  }

  public String getReleaseDate() {
    return Common.getString(releaseDate);
  }

  public String getSerial() {
    return Common.getString(serial);
  }

  public String getUpdateTo() {
    return Common.getString(updateTo);
  }

  public String getValidTo() {
    return Common.getString(validTo);
  }

  public String getModuleNames() {
    return Common.getString(moduleNames);
  }

  // The created object is kept in the field, so repeated calls return the same instance.
  public DistributorData getDistributor() {
    if (distributor == null) {
      distributor = new DistributorData();
    }

    return distributor;
  }

  public EndUserData getEndUser() {
    if (endUser == null) {
      endUser = new EndUserData();
    }

    return endUser;
  }

  // Also covers setModules(null): the next call replaces the null with a new empty list.
  public List<String> getModules() {
    if (modules == null) {
      modules = new ArrayList<>(0);
    }

    return modules;
  }

  public String getFunctionSoftware() {
    return Common.getString(functionSoftware);
  }

  public String getFunctionVersion() {
    return Common.getString(functionVersion);
  }

  public int getMaxConnection() {
    return maxConnection;
  }

  public int getConnected() {
    return connected;
  }

  public boolean isRebranded() {
    return rebranded;
  }

  public boolean isUsedAsModule() {
    return usedAsModule;
  }

  public boolean isDocker() {
    return docker;
  }

  public boolean isOnline() {
    return online;
  }

  public boolean isDemo() {
    return demo;
  }

  public void setMaxConnection(int maxConnection) {
    this.maxConnection = maxConnection;
  }

  public void setMaxConnectionName(String maxConnectionName) {
    this.maxConnectionName = maxConnectionName;
  }

  public void setConnected(int connected) {
    this.connected = connected;
  }

  public void setSoftware(String software) {
    this.software = software;
  }

  public void setFunctionSoftware(String functionSoftware) {
    this.functionSoftware = functionSoftware;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setFunctionVersion(String functionVersion) {
    this.functionVersion = functionVersion;
  }

  public void setReleaseDate(String releaseDate) {
    this.releaseDate = releaseDate;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }

  public void setUpdateTo(String updateTo) {
    this.updateTo = updateTo;
  }

  public void setValidTo(String validTo) {
    this.validTo = validTo;
  }

  public void setRebranded(boolean rebranded) {
    this.rebranded = rebranded;
  }

  public void setUsedAsModule(boolean usedAsModule) {
    this.usedAsModule = usedAsModule;
  }

  public void setDocker(boolean docker) {
    this.docker = docker;
  }

  public void setOnline(boolean online) {
    this.online = online;
  }

  public void setDemo(boolean demo) {
    this.demo = demo;
  }

  public void setModuleNames(String moduleNames) {
    this.moduleNames = moduleNames;
  }

  public void setDistributor(DistributorData distributor) {
    this.distributor = distributor;
  }

  public void setEndUser(EndUserData endUser) {
    this.endUser = endUser;
  }

  // Stores the given list itself; InfoService.about passes its own freshly built name list here.
  public void setModules(List<String> modules) {
    this.modules = modules;
  }

  // Built from the getters rather than the fields, so it prints the same values callers see; as a
  // side effect it stores empty distributor and end-user objects in place of null fields.
  @Override
  public String toString() {
    return "InfoData(maxConnection=" + getMaxConnection() + ", maxConnectionName="
        + getMaxConnectionName() + ", connected=" + getConnected() + ", software=" + getSoftware()
        + ", functionSoftware=" + getFunctionSoftware() + ", version=" + getVersion()
        + ", functionVersion=" + getFunctionVersion() + ", releaseDate=" + getReleaseDate()
        + ", serial=" + getSerial() + ", updateTo=" + getUpdateTo() + ", validTo=" + getValidTo()
        + ", rebranded=" + isRebranded() + ", usedAsModule=" + isUsedAsModule() + ", docker="
        + isDocker() + ", online=" + isOnline() + ", demo=" + isDemo() + ", moduleNames="
        + getModuleNames() + ", distributor=" + getDistributor() + ", endUser=" + getEndUser()
        + ", modules=" + getModules() + ")";
  }
}
