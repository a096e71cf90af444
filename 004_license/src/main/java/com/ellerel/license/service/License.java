/*
 * Loads, parses, validates and saves the license for the configured software, and falls back to
 * demo values when a load or validation step fails. Loading reads the license file, or writes a
 * generated demo file when none exists. It records a whitespace-insensitive CRC of the text in
 * xmlHash, decodes the text with the factory's decoder into a LicenseData, then validates it and
 * hands its module list to the license modules. Validation checks the public-data hash, the
 * software name, docker use, this machine's product ID and host, the serial, and the connection
 * and online settings, then the release and expiry dates. fileChanged compares the file on disk
 * with xmlHash, so callers can notice edits made outside this object.
 */
package com.ellerel.license.service;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.pc.MyPCData;
import com.ellerel.license.pc.types.Virtual;
import com.ellerel.license.server.LicenseRequest;
import com.ellerel.license.service.types.DistributorData;
import com.ellerel.license.service.types.EndUserData;
import com.ellerel.license.service.types.LicenseData;
import com.ellerel.license.util.CommonUtils;
import com.ellerel.license.util.DateTimeUtils;
import com.ellerel.license.util.FileUtils;
import com.ellerel.license.util.SerialUtils;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getConfig, getFactory and getLicenseModules are inherited from the superclass, which is built
 * from the factory passed to the constructor.
 */
public class License extends CommonDataImpl {

    private static final Logger LOG = LoggerFactory.getLogger(License.class);

    public static final String API_VERSION = "2.0";

    /**
     * Matches any run of whitespace; getHash strips every match, so reformatting or line-ending
     * changes do not alter the hash.
     */
    private static final Pattern CLEAN_XML = Pattern.compile("\\s+");

    private static final String FAILED_TO_LOAD_LICENSE = "Failed to load license";
    private static final String FAILED_TO_PARSE_LICENSE_XML = "Failed to parse license xml";

    /**
     * Fixed once per class load: a yyyyMMddHHmmss timestamp followed by a random number from 0 to
     * 999998, since nextInt's bound is exclusive. The random part is not zero-padded, so the id
     * length varies.
     */
    public static final String LIC_INSTANCE_ID = DateTimeUtils.currentDateTime("yyyyMMddHHmmss") + new SecureRandom().nextInt(999999);
    public static final String LIC_URL = "https://lic.vendor.example";
    public static final String LIC_STAT_URL = "https://statistic.vendor.example";

    /**
     * CRC of the license text last loaded or saved by this object, empty until then; fileChanged
     * compares the disk file against it.
     */
    private String xmlHash = "";
    /**
     * Becomes true only when validateAllowsDemo passes every check that comes before the date
     * checks, and is reset at the start of each load or validation. While it is true, setDemo
     * keeps the serial, rebranding and online fields.
     */
    private boolean allowExpiredInfo;
    /**
     * Becomes false after a failed saveData; fileChanged then reports no change, because the disk
     * file does not hold the text xmlHash was taken from.
     */
    private boolean fileSaveSuccess = true;
    private LicenseData licenseData;

    public License(LicenseFactory licenseFactory) {
        super(licenseFactory);
    }

    public String getInstanceId() {
        return LIC_INSTANCE_ID;
    }

    public String getLicenseId() {
        return getSoftware();
    }

    /**
     * Lazily creates an empty LicenseData so callers never get null; it locks the same monitor as
     * the synchronized load methods.
     */
    public LicenseData getData() {
        synchronized (this) {
            if (licenseData == null) {
                licenseData = new LicenseData();
            }
            return licenseData;
        }
    }

    /**
     * A file that can't be read gives an empty hash, which counts as unchanged.
     */
    public boolean fileChanged() {
        if (fileSaveSuccess) {
            String hash = getFileHash();
            return !CommonUtils.isEmpty(hash) && !xmlHash.equals(hash);
        }
        return false;
    }

    public String getXmlHash() {
        return xmlHash;
    }

    /**
     * Returns an empty string instead of throwing, because getFileData throws LicenseException
     * when the read fails.
     */
    public String getFileHash() {
        try {
            return getHash(getFileData());
        } catch (Exception e) {
            LOG.trace("Failed to get license file crc", e);
        }
        return "";
    }

    private void resetAllow() {
        allowExpiredInfo = false;
    }

    public boolean isAllowExpiredInfo() {
        return allowExpiredInfo;
    }

    public Path getPath() {
        return getConfig().getLicFilePath();
    }

    public String getSoftware() {
        return getConfig().getSoftware();
    }

    public String getReleaseDate() {
        return getConfig().getReleaseDate();
    }

    public String getVersion() {
        return getConfig().getVersion();
    }

    /**
     * Uses the built-in default when the configured URL is empty; getStatUrl does the same for the
     * statistics server.
     */
    public String getUrl() {
        final String url = getConfig().getLicServerUrl();
        if (CommonUtils.isEmpty(url)) {
            return LIC_URL;
        }
        return url;
    }

    public String getStatUrl() {
        final String url = getConfig().getLicStatisticServerUrl();
        if (CommonUtils.isEmpty(url)) {
            return LIC_STAT_URL;
        }
        return url;
    }

    /**
     * Throws instead of returning an empty name, so an empty host never reaches the demo XML or
     * the comparison in validatePidHost; getPid does the same for the product ID.
     */
    private static String getHost() {
        String host = MyPCData.getHost();
        if (host.isEmpty()) {
            LOG.error("Fails to get host name");
            throw new LicenseException("Fails to get PC identifiers");
        }
        return host;
    }

    private static String getPid() {
        String pid = MyPCData.getPid();
        if (pid.isEmpty()) {
            LOG.error("Fails to generate product ID");
            throw new LicenseException("Fails to get PC identifiers");
        }
        return pid;
    }

    /**
     * allowExpiredInfo is reset first, so a read or parse failure clears every demo-resettable
     * field before rethrowing. Validation failures are handled the same way inside
     * loadLicenseData.
     */
    public synchronized void loadLicense() {
        resetAllow();
        final LicenseData data;
        try {
            data = parse(loadLicenseFileData());
        } catch (Exception e) {
            setDemo();
            throw e;
        }
        loadLicenseData(data);
    }

    /**
     * Takes data that is already parsed. xmlHash is refreshed from the disk file, so a file this
     * object has just written is not reported as changed.
     */
    public synchronized void loadLicense(LicenseData data) {
        xmlHash = getFileHash();
        loadLicenseData(data);
    }

    /**
     * When the file is missing, generateDemo writes a demo file and its text is used. The hash is
     * taken from the text with whitespace removed, which matches what getFileHash computes from
     * disk.
     */
    private String loadLicenseFileData() {
        resetAllow();
        String xmlData = "";
        if (!FileUtils.pathExist(getPath())) {
            LOG.info("License file not found: {} - create DEMO license", getPath());
            xmlData = generateDemo();
        } else {
            xmlData = getFileData();
        }
        xmlHash = getHash(xmlData);
        return xmlData;
    }

    public String getFileData() {
        // The 1024 * 1024 passed here is the same figure as the size cap in parse.
        String result = FileUtils.forceReadFileData(getPath(), 1024 * 1024, 5_000);
        if (result == null) {
            LOG.error("Failed to read license file:{}", getPath());
            throw new LicenseException(FAILED_TO_LOAD_LICENSE);
        }
        return result;
    }

    /**
     * Whitespace is removed before the CRC, so "<a> 1 </a>" and "<a>1</a>" hash alike. Any error
     * gives an empty string.
     */
    public String getHash(final String data) {
        try {
            return CommonUtils.getCRC(CLEAN_XML.matcher(data).replaceAll(""));
        } catch (Exception e) {
            LOG.trace("Failed to get license file crc", e);
        }
        return "";
    }

    /**
     * Text longer than 1024 * 1024 characters, a decoder error and an empty decoded map each throw
     * LicenseException. Otherwise the nested "data" map is split off and its "l" map is mounted as
     * the license fields.
     */
    public LicenseData parse(String xmlData) {
        xmlData = CommonUtils.getString(xmlData);
        final long size = xmlData.length();
        if (size > 1024 * 1024) {
            LOG.error("Not normal license public data size:{}", size);
            throw new LicenseException(FAILED_TO_PARSE_LICENSE_XML);
        }

        Map<String, Object> publicData;
        try {
            // decode public data
            publicData = getFactory().getDecoder().decode(xmlData);
        } catch (Exception e) {
            throw new LicenseException(FAILED_TO_PARSE_LICENSE_XML, e);
        }

        if (CommonUtils.isEmpty(publicData)) {
            LOG.error("Failed to read license xml");
            throw new LicenseException(FAILED_TO_PARSE_LICENSE_XML);
        }

        // create license data object
        final LicenseData licData = new LicenseData();

        // get private data map
        if (publicData.containsKey("data")) {
            final Map<String, Object> privateXmlData =
                    (Map<String, Object>) publicData.get("data");
            // Removed before hashing, so the calculated public-data hash covers only the public
            // entries, which validateLicenseData compares with the hash stored in the license.
            publicData.remove("data");

            // get license map
            if (privateXmlData.containsKey("l")) {
                licData.mount((Map<String, Object>) privateXmlData.get("l"));

                // make public data hash
                licData.setCalcPublicDataHash(CommonUtils.getValuesHashCode(publicData));
            }
        }

        // get distributor and enduser data
        if (publicData.containsKey("distributor")) {
            // Distributor and end-user data come from the public part, after "data" has been
            // removed from it.
            licData.setDistributor(CommonUtils.mapData(publicData.get("distributor"), DistributorData.class));
        }
        if (publicData.containsKey("endUser")) {
            licData.setEndUser(CommonUtils.mapData(publicData.get("endUser"), EndUserData.class));
        }
        return licData;
    }

    /**
     * A failed write is logged and reported through LicenseRequest.sendErrorMessage but does not
     * throw, so updateLicenseData still goes on to load the parsed data.
     */
    private void saveLicenseData(final String xmlData, final LicenseData data) {
        final Exception e = saveData(xmlData);
        if (e == null) {
            LOG.info("License save:{}", getPath());
        } else {
            LOG.error("Failed to save license:{}, path:{}", xmlData, getPath());
            LicenseRequest.sendErrorMessage(e.getMessage(), this, data);
        }
    }

    /**
     * xmlHash is updated before the write is attempted, so it reflects the new text even when the
     * write fails. The write error is returned rather than thrown.
     */
    public Exception saveData(String xmlData) {
        xmlHash = getHash(xmlData.trim());
        Exception e = FileUtils.forceWriteFileData(getPath(), xmlData, 5_000);
        fileSaveSuccess = e == null;
        return e;
    }

    /**
     * licenseData is replaced before validation, so on failure setDemo overwrites the new object
     * with demo values. Only a non-demo license passes its modules on; for a demo license setDemo
     * resets the modules to defaults.
     */
    private synchronized void loadLicenseData(LicenseData data) {
        resetAllow();
        try {
            licenseData = data;
            validateLicenseData(licenseData);
            if (licenseData.isDemo()) {
                setDemo();
            } else {
                getLicenseModules().parse(licenseData.getModules());
            }
        } catch (Exception e) {
            setDemo();
            throw e;
        }
    }

    /**
     * Parses first, so malformed text is never written, then saves, then loads. Any exception is
     * reported with whatever data was parsed, which is null if parsing failed, and is then
     * rethrown.
     */
    public synchronized void updateLicenseData(String xmlData) {
        LicenseData data = null;
        try {
            data = parse(xmlData);
            saveLicenseData(xmlData, data);
            loadLicense(data);
        } catch (Exception e) {
            LicenseRequest.sendErrorMessage(e.getMessage(), this, data);
            throw e;
        }
    }

    /**
     * Revalidates the current licenseData without reading the file; a failure switches to demo
     * values and rethrows.
     */
    public void validateLicenseData() {
        resetAllow();
        try {
            validateLicenseData(licenseData);
        } catch (Exception e) {
            setDemo();
            throw e;
        }
    }

    /**
     * Null data throws. A demo license only has to pass the old-version check, while a full
     * license must match its stored public-data hash and the configured software name
     * (case-insensitive) and then pass validateAllowsDemo.
     */
    public void validateLicenseData(LicenseData licData) {
        // check license exist
        if (licData == null) {
            LOG.error("Empty license data");
            throw new LicenseException("Empty license data");
        }

        // check is valid DEMO license
        if (licData.isDemo()) {
            // detect old license version
            validateDetectOldVersion(licData, getSoftware());
        } else {
            // check public data is not modified
            if (!licData.getCalcPublicDataHash().equals(licData.getPublicDataHash())) {
                LOG.error("Invalid license public data xml(modified public data)");
                throw new LicenseException(
                        "Invalid license public data xml - please ensure, that license xml was not changed");
            }

            // check license software
            if (!getSoftware().equalsIgnoreCase(licData.getSoftware())) {
                LOG.error("Invalid license software:{}", licData.getSoftware());
                throw new LicenseException("Invalid license software");
            }

            // validate other data
            validateAllowsDemo(licData);

            LOG.info("License valid");
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws. allowExpiredInfo is set once the
     * docker, machine, serial, connection and online checks pass, and before the release and
     * expiry dates are checked. A license that fails only on those dates therefore keeps its
     * serial and online settings when setDemo runs.
     */
    public void validateAllowsDemo(LicenseData licData) {
        // check allow docker
        if (!licData.isDocker()
                && MyPCData.getVirtualMachine() == Virtual.DOCKER) {
            LOG.error("License do not allow docker virtual environment");
            throw new LicenseException("License do not allow docker virtual environment");
        }

        // validate PID and host
        validatePidHost(licData);

        // check valid serial
        if (!validSerial(licData.getSoftware(), licData.getSerial())) {
            LOG.error("Invalid license serial:{}", licData.getSerial());
            throw new LicenseException("Invalid license serial: " + licData.getSerial());
        }

        // check connection count
        if (licData.getMaxConnection() < 1) {
            LOG.error("Invalid license connection count: {}", licData.getMaxConnection());
            throw new LicenseException("Invalid license connection count");
        }

        // check online data
        if (licData.isOnline()) {
            // online update interval
            if (licData.getOnlineUpdate() < 1) {
                LOG.error("Invalid license online update data: {}", licData.getOnlineUpdate());
                throw new LicenseException("Invalid license online update data");
            }

            // online update date
            if (DateTimeUtils.dateTimeIsOlderThanNow(licData.getOnlineExpire())) {
                // add message to log
                LOG.warn("License online expired:{}", licData.getOnlineExpire());
            }
        }

        allowExpiredInfo = true;

        // check software releaseDate
        if(DateTimeUtils.date1IsAfterDate2(getConfig().getReleaseDate(), licData.getUpdateTo())) {
            LOG.error("License is for older software version until: {}, this version release date is {}", licData.getUpdateTo(), getConfig().getReleaseDate());
            throw new LicenseException("Please update your license to use newest version of software");
        }

        // check license expire date
        if (DateTimeUtils.dateIsOlderThanNow(licData.getValidTo())) {
            LOG.error("License expired:{}", licData.getValidTo());
            throw new LicenseException("License expired");
        }
    }

    /**
     * A demo license that still has a non-empty serial that is valid for its software, and that
     * names the given software (case-insensitive), is treated as the older license format and
     * rejected.
     */
    public static void validateDetectOldVersion(final LicenseData licData, final String software) {
        if (!CommonUtils.isEmpty(licData.getSerial()) // old license file version
                && validSerial(licData.getSoftware(), licData.getSerial()) // free license with valid serial
                && software.equalsIgnoreCase(licData.getSoftware())) { // same software
            LOG.error("Old license version - requires update");
            throw new LicenseException("Detected old license version, please update your license");
        }
    }

    /**
     * Skipped when the license is serial-locked. Otherwise the stored product ID must be non-empty
     * and equal to this machine's, and the host is checked the same way unless the license's
     * software matches sendToPACSSoftware. getPid and getHost run before any comparison, so they
     * can throw first.
     */
    public static void validatePidHost(final LicenseData licData) {
        if (!licData.isLockSerial()) {
            final String host = licData.getHost();
            final String pid = licData.getProductID();

            final String nowPid = getPid();
            final String nowHost = getHost();

            // validate PID
            boolean invalid = pid.isEmpty() || !pid.equals(nowPid);

            // validate HOST (skipped for "SendToPACS")
            if (!invalid
                    && !sendToPACSSoftware(licData.getSoftware())
                ) {
                invalid = host.isEmpty() || !host.equals(nowHost);
            }

            // throw exception on invalid data
            if (invalid) {
                LOG.error("Invalid license PC data current host:{}, pid:{}, license host:{}, pid:{}, ", nowHost, nowPid, host, pid);
                throw new LicenseException("Invalid license PC data host:" + host + ", pid:" + pid);
            }
        }
    }

    /**
     * Returns 0 for a demo license, a license that is not online, or one whose online date has
     * passed; otherwise it returns the online update interval.
     */
    public int getOnlineRepeat() {
        if (licenseData.isDemo()
                || !licenseData.isOnline()
                || DateTimeUtils.dateTimeIsOlderThanNow(licenseData.getOnlineExpire())) {
            // settings must be valid
            return 0;
        }
        // returns online update interval
        return licenseData.getOnlineUpdate();
    }

    /**
     * 0 for a demo license; otherwise the license's statistic update value.
     */
    public int getStatisticRepeat() {
        if (!licenseData.isDemo()) {
            return licenseData.getStatisticUpdate();
        }
        return 0;
    }

    /**
     * Expects the lowercased name that validSerial passes in; these four names are the ones whose
     * serials may use camera rules.
     */
    private static boolean optomedSoftware(final String software) {
        return "pictorworkstationpro".equals(software)
                || "optomedworkstation".equals(software)
                || "optomedworkstationchina".equals(software)
                || "optomedworkstationchinacloud".equals(software)
                ;
    }

    /**
     * Exact, case-sensitive match, while validateLicenseData compares software names ignoring
     * case.
     */
    public static boolean sendToPACSSoftware(final String software) {
        return "SendToPACS".equals(software);
    }

    /**
     * The name is lowercased with the default locale before the lookup. For the four names in
     * optomedSoftware, a serial that SerialUtils recognises as a camera serial is checked with the
     * camera rules; every other serial gets the standard check.
     */
    public static boolean validSerial(String software, final String serial) {
        software = software.toLowerCase(Locale.getDefault());
        if (optomedSoftware(software) && SerialUtils.isCameraSerial(serial)) {
            return SerialUtils.validSerialCamera(serial);
        }
        return SerialUtils.validSerial(serial);
    }

    /**
     * Writes the generated text to the license path and returns it; unlike saveLicenseData, a
     * failed write throws here.
     */
    public String generateDemo() {
        // generate DEMO data
        String xmlData = generateDemoData();

        // save data
        Exception e = saveData(xmlData);
        if(e == null) {
            LOG.debug("DEMO data saved:{}", getPath());
        } else {
            LOG.error("Failed to save DEMO license to {}", getPath(), e);
            throw new LicenseException("Failed to generate DEMO license");
        }
        return xmlData;
    }

    /**
     * Builds a minimal XML document with the software name, host and product ID, each on its own
     * line using the platform line separator. The host element is left out for the software
     * matched by sendToPACSSoftware, matching the host check that validatePidHost skips.
     */
    public String generateDemoData() {
        final String endLine = System.lineSeparator();
        final StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append(endLine);
        xml.append("<license>");

        xml.append(endLine);
        xml.append("  <software>");
        xml.append(getSoftware());
        xml.append("</software>");

        // host is not written for "SendToPACS"
        if(!sendToPACSSoftware(getSoftware())) {
            xml.append(endLine);
            xml.append("  <host>");
            xml.append(getHost());
            xml.append("</host>");
        }

        xml.append(endLine);
        xml.append("  <productID>");
        xml.append(getPid());
        xml.append("</productID>");

        xml.append(endLine);
        xml.append("</license>");
        xml.append(endLine);
        LOG.debug("Generated DEMO data:{}", xml);
        return xml.toString();
    }

    /**
     * Overwrites licenseData in place, creating it if it is null, and resets the modules to their
     * defaults. The rebranding, serial and online fields are cleared only while allowExpiredInfo
     * is false. The software name is always set to the configured one.
     */
    public void setDemo() {
        LOG.info("Set DEMO data");
        if (licenseData == null) {
            licenseData = new LicenseData();
        }
        licenseData.setDistributor(new DistributorData());
        licenseData.setEndUser(new EndUserData());
        licenseData.setLockSerial(0);
        licenseData.setUpdateTo("");
        licenseData.setValidTo("");
        licenseData.setPublicDataHash("");
        licenseData.setMaxConnection(1);
        licenseData.setDocker(0);
        if (!allowExpiredInfo) {
            licenseData.setRebranded(0);
            licenseData.setSerial("");
            licenseData.setOnline(0);
            licenseData.setOnlineExpire("");
            licenseData.setOnlineUpdate(0);
        }
        licenseData.setUsedAsModule(0);
        licenseData.setInstance("");
        licenseData.setInstanceCount(1);
        licenseData.setLockSerial(0);
        licenseData.setStatisticUpdate(0);
        licenseData.setSoftware(getSoftware());
        getLicenseModules().setDefault();
    }
}
