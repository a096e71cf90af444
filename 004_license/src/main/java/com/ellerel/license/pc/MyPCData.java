package com.ellerel.license.pc;

import com.ellerel.license.pc.types.Virtual;
import com.ellerel.license.util.CommonUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifiers of this machine. The string getters never return null: "" means the value could
 * not be read.
 */
public final class MyPCData {

    private static final Logger LOG = LoggerFactory.getLogger(MyPCData.class);

    private static final List<Path> MACHINE_ID_FILES = List.of(
            Path.of("/etc/machine-id"), Path.of("/var/lib/dbus/machine-id"));

    private static String pid;

    private MyPCData() {
    }

    public static String getHost() {
        try {
            String host = InetAddress.getLocalHost().getHostName();
            if (!CommonUtils.isEmpty(host)) {
                return host;
            }
        } catch (Exception e) {
            LOG.debug("Failed to get host name", e);
        }
        String host = System.getenv("COMPUTERNAME");
        if (CommonUtils.isEmpty(host)) {
            host = System.getenv("HOSTNAME");
        }
        return CommonUtils.getString(host);
    }

    /**
     * Product id of this machine: the MD5 of its machine id, or else of its network hardware
     * addresses, or else of its host name. Computed once per JVM.
     */
    public static synchronized String getPid() {
        if (pid == null || pid.isEmpty()) {
            String source = machineId();
            if (source.isEmpty()) {
                source = hardwareAddresses();
            }
            if (source.isEmpty()) {
                source = getHost();
            }
            pid = source.isEmpty() ? "" : CommonUtils.getMD5(source).toUpperCase(Locale.ROOT);
        }
        return pid;
    }

    private static String machineId() {
        for (Path file : MACHINE_ID_FILES) {
            try {
                if (Files.isReadable(file)) {
                    String id = Files.readString(file, StandardCharsets.UTF_8).trim();
                    if (!id.isEmpty()) {
                        return id;
                    }
                }
            } catch (Exception e) {
                LOG.debug("Failed to read {}", file, e);
            }
        }
        return "";
    }

    private static String hardwareAddresses() {
        try {
            List<String> items = new ArrayList<>();
            for (NetworkInterface item : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = item.getHardwareAddress();
                if (!item.isLoopback() && !item.isVirtual() && address != null && address.length > 0) {
                    items.add(HexFormat.of().formatHex(address));
                }
            }
            Collections.sort(items);
            return String.join(",", items);
        } catch (Exception e) {
            LOG.debug("Failed to read network addresses", e);
        }
        return "";
    }

    /**
     * DOCKER when the Docker marker file exists or the init process runs in a docker cgroup.
     */
    public static Virtual getVirtualMachine() {
        try {
            if (Files.exists(Path.of("/.dockerenv"))) {
                return Virtual.DOCKER;
            }
            Path cgroup = Path.of("/proc/1/cgroup");
            if (Files.isReadable(cgroup) && Files.readString(cgroup).contains("docker")) {
                return Virtual.DOCKER;
            }
        } catch (Exception e) {
            LOG.debug("Failed to detect virtual environment", e);
        }
        return Virtual.NONE;
    }

    public static String osInfo() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch") + ", Java " + System.getProperty("java.version");
    }
}
