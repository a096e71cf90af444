/*
 * Starts the license server from stubs/license-server as a separate Java process on a free local
 * port, then drives LicenseService against a license file in a fresh temp directory for each test.
 * startServer runs once before all tests and returns only when the port accepts connections;
 * stopServer ends the process after them. Each test builds its own service through service(),
 * whose TestConfiguration sends both server URLs to that process, and closes it with
 * try-with-resources. The tests cover demo creation, refused license XML, a refused activation,
 * serial checks made before any request, and change detection by content.
 */
package com.ellerel.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.pc.MyPCData;
import com.ellerel.license.service.types.LicenseInfoData;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the license layer the way the station does, with the license server stand-in from
 * stubs/license-server running on a free local port.
 */
class LicenseServiceTest {

    private static Process server;
    /**
     * Set once the port is known; TestConfiguration returns it for both the license URL and the
     * statistic URL.
     */
    private static String serverUrl;

    /**
     * JUnit injects a new empty directory per test, so each test starts with no license file.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed right away so the child
        // process can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Resolved against the working directory, so the tests expect the stubs directory to sit
        // beside the module directory.
        Path source = Path.of("..", "stubs", "license-server", "LicenseServerStandIn.java");
        // Runs the java launcher of the current JVM straight on the source file, with the port as
        // its argument; output is merged and discarded so the child never blocks on a full pipe.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                source.toString(), Integer.toString(port))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        serverUrl = "http://127.0.0.1:" + port + "/";
        // The start gets at most 30 seconds.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // A connection that succeeds means the server listens; the socket is closed again at
            // once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                // A process that has already ended, for example one whose source failed to
                // compile, fails the start at once instead of after the full 30 seconds.
                if (!server.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("License server stand-in did not start", e);
                }
                // Polls every 200 ms, so about 150 tries fit before the deadline.
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.destroy();
        // Waits up to 10 seconds for the process to end after destroy asked it to.
        server.waitFor(10, TimeUnit.SECONDS);
    }

    private LicenseService service() {
        // Each call builds a new service on the same file name, SendToPACS.lic, inside this test's
        // directory.
        return new LicenseService(new TestConfiguration(dir.resolve("SendToPACS.lic")));
    }

    @Test
    void missingFileCreatesDemoLicense() throws Exception {
        try (LicenseService service = service()) {
            // With no file present, start writes a demo license, which the asserts below read
            // back.
            service.start();
            Path file = dir.resolve("SendToPACS.lic");
            String text = Files.readString(file);
            assertTrue(text.contains("<software>SendToPACS</software>"), text);
            // The written product ID must be the one MyPCData computes for this machine.
            assertTrue(text.contains("<productID>" + MyPCData.getPid() + "</productID>"), text);
            assertTrue(service.isDemo());
            assertTrue(service.getInfo().isDemo());
            // Right after start, the file on disk is what the service loaded, so no change is
            // reported.
            assertFalse(service.getLicense().fileChanged());
        }
    }

    @Test
    void licenseWithPrivateDataIsRefused() throws Exception {
        try (LicenseService service = service()) {
            List<LicenseInfoData> changes = new ArrayList<>();
            // Collects every LicenseInfoData the service publishes, so the change notifications
            // can be counted.
            service.getChanges().addOnChangeUpdate(changes::add);
            // Overwrites the license with XML that carries a data block; the service must refuse
            // to parse it.
            Files.writeString(service.getLicense().getPath(), "<?xml version=\"1.0\"?>\n<license>"
                    + "<software>SendToPACS</software><distributor><name>Seller</name></distributor>"
                    + "<data><l><lic>0a1b</lic><s>SendToPACS</s><ss>AB12-CD34-EF56</ss><a>10</a>"
                    + "<v>2999-01-01</v><u>2999-01-01</u></l></data></license>");

            assertTrue(service.getLicense().fileChanged());
            // The failed reload leaves the service in demo mode with one connection and an empty
            // serial, as asserted below.
            LicenseException e = assertThrows(LicenseException.class, service::reloadLicense);
            assertEquals("Failed to parse license xml", e.getMessage());
            assertTrue(service.isDemo());
            assertEquals(1, service.getMaxConnection());
            assertEquals("", service.getInfo().getSerial());
            // Even the failed reload publishes exactly one change.
            assertEquals(1, changes.size());

            // a document type declaration is refused as well (no DTDs, no external entities)
            Files.writeString(service.getLicense().getPath(), "<?xml version=\"1.0\"?>\n"
                    + "<!DOCTYPE license [<!ENTITY pid SYSTEM \"file:///etc/hostname\">]>\n"
                    + "<license><software>SendToPACS</software><productID>&pid;</productID></license>");
            // Only the exception type and the demo state are checked here, not the message.
            assertThrows(LicenseException.class, service::reloadLicense);
            assertTrue(service.isDemo());
        }
    }

    @Test
    void activationIsRefusedByServer() throws Exception {
        try (LicenseService service = service()) {
            // Kept to prove below that a refused activation leaves the file byte for byte
            // unchanged.
            String demo = Files.readString(service.getLicense().getPath());

            // The serial has a valid shape, so the request reaches the server, whose refusal text
            // follows "License refused: " in the message.
            LicenseException e = assertThrows(LicenseException.class,
                    () -> service.activateLicense("AB12-CD34-EF56"));
            assertEquals("License refused: this license server stand-in activates no license", e.getMessage());
            assertTrue(service.isDemo());
            assertEquals(demo, Files.readString(service.getLicense().getPath()));
        }
    }

    @Test
    void emptyOrMalformedSerialIsRefusedBeforeAnyRequest() {
        // The message is "Invalid serial: " plus the input, so the empty serial gives a message
        // that ends in a space.
        try (LicenseService service = service()) {
            // a request would end in the stand-in's refusal instead of this message
            assertEquals("Invalid serial: ", assertThrows(LicenseException.class,
                    () -> service.activateLicense("")).getMessage());
            assertEquals("Invalid serial: abc", assertThrows(LicenseException.class,
                    () -> service.activateLicense("abc")).getMessage());
            assertTrue(service.isDemo());
        }
    }

    @Test
    void changedFileIsSeen() throws Exception {
        try (LicenseService service = service()) {
            License license = service.getLicense();
            Path file = license.getPath();
            String demo = Files.readString(file);

            // whitespace does not count as a change
            Files.writeString(file, demo.replace("\n", "\r\n  "));
            // The rewrite above turned each newline into CRLF plus two spaces; that must not count
            // as a change.
            assertFalse(license.fileChanged());

            // Inserting one character into the product ID is a change of content.
            Files.writeString(file, demo.replace("<productID>", "<productID>X"));
            assertTrue(license.fileChanged());
            // The reload takes the new content as current, so the next check reports no change.
            service.reloadLicense();
            assertFalse(license.fileChanged());
            assertTrue(service.isDemo());
        }
    }

    /**
     * Station-like settings: temp license file, license and statistic URLs at the stand-in, no
     * instance lock.
     */
    private static final class TestConfiguration implements LicenseConfiguration {
        private final Path file;

        TestConfiguration(Path file) {
            this.file = file;
        }

        @Override
        public Path getLicFilePath() {
            return file;
        }

        @Override
        public String getLicServerUrl() {
            return serverUrl;
        }

        @Override
        public String getLicStatisticServerUrl() {
            return serverUrl;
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
        public boolean runInstanceLock() {
            return false;
        }
    }
}
