/*
 * Runs the installer commands of the packaged SendToPACS.jar end to end against a temporary app
 * directory. The directory gets the built jar plus the executable tools from stubs/windows, and a
 * config with a free loopback port. Each command runs in a child JVM whose PATH starts with
 * stubs/windows. Results are checked through the HTTP /active endpoint, a javaw.exe process
 * lookup, the sc query output, the netsh state file, the asService flag in application.properties,
 * and copied files. Processes whose command line names the app directory are killed at the end.
 */
package com.ellerel.sendtopacs.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.HttpRequests;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer commands of the packaged jar (java -jar SendToPACS.jar command...) on an app
 * directory laid out with the Windows-tool stand-ins of stubs/windows, sc and netsh on PATH.
 */
class AppInstallerIT {

    /**
     * Made absolute because child processes run with the app directory as their working directory,
     * where a relative path would not resolve.
     */
    private static final Path STUBS = Paths.get("..", "stubs", "windows").toAbsolutePath().normalize();

    @TempDir
    Path dir;

    /**
     * Both fields are set by the test before service() and run() read them.
     */
    private Path app;
    private int port;

    @Test
    void commandsDriveTheServiceFirewallAndFiles() throws Exception {
        assumeFalse(CmdUtils.OS_WINDOWS);
        app = dir.resolve("app");
        Files.createDirectories(app.resolve("jre/bin"));
        // The path is relative to the module directory, so the jar must already have been
        // packaged.
        Files.copy(Paths.get("target", "SendToPACS.jar"), app.resolve("SendToPACS.jar"));
        for (String name : List.of("SendToPACSS.NET2.exe", "jre/bin/javaw.exe")) {
            Files.copy(STUBS.resolve(name), app.resolve(name));
            assertTrue(app.resolve(name).toFile().setExecutable(true));
        }
        // Port 0 lets the OS pick a free port; the socket closes at the end of the try so the app
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path config = app.resolve("application.properties");
        Files.writeString(config, "server.address=127.0.0.1\nserver.port=" + port + "\n");
        // Lies under dir/state, the directory run() passes to the tools as STANDIN_STATE.
        Path firewall = dir.resolve("state").resolve("netsh.state");
        try {
            run("install");
            // a reinstall in one run writes the flag back
            run("uninstall", "install");
            // Install may take a while to bring the service up, so this polls for up to 60 s;
            // later checks use 0 because the command has already returned.
            assertEquals("running", service(60));
            assertTrue(run("sc", "query", "SendToPACS").contains("RUNNING"));
            assertTrue(Files.readString(config).contains("asService=true"));

            run("uninstall");
            assertEquals("gone", service(0));
            assertFalse(run("sc", "query", "SendToPACS").contains("SendToPACS"));
            assertFalse(Files.readString(config).contains("asService"));

            run("start");
            assertEquals("running", service(0));
            long stopStart = System.nanoTime();
            run("stop");
            assertEquals("gone", service(0));
            // /close brings the service down itself, before stop's 10 s kill fallback
            assertTrue(System.nanoTime() - stopStart < 9_000_000_000L, "stop had to kill the service");

            run("addPort");
            assertTrue(Files.readString(firewall).contains("name=SendToPACS dir=in action=allow protocol=TCP localport="
                    + port));
            run("removePort");
            assertEquals("", Files.readString(firewall));

            Path from = Files.createDirectories(dir.resolve("from"));
            Files.writeString(from.resolve("a.txt"), "a");
            run("copy", from.toString(), dir.resolve("to").toString());
            assertEquals("a", Files.readString(dir.resolve("to").resolve("a.txt")));
        } finally {
            // nothing started from the app directory outlives the test
            ProcessHandle.allProcesses()
                    .filter(process -> process.info().commandLine().orElse("").contains(app.toString()))
                    .forEach(ProcessHandle::destroyForcibly);
        }
    }

    /**
     * "running" when the service answers /active (within waitSec) and javaw.exe runs this jar,
     * "gone" when neither, else what is left.
     */
    private String service(int waitSec) throws InterruptedException {
        String url = "http://127.0.0.1:" + port + "/active";
        boolean active = HttpRequests.makeGet(url).getMessage().contains("true");
        // Polls once a second, so waitSec 60 allows up to 61 requests over about 60 s, and waitSec
        // 0 makes one request.
        for (int i = 0; i < waitSec && !active; i++) {
            Thread.sleep(1000);
            active = HttpRequests.makeGet(url).getMessage().contains("true");
        }
        String ownPid = Common.getString(CmdUtils.getLocalPid());
        int pid = CmdUtils.getPid("app", "javaw.exe", ownPid, app.resolve("SendToPACS.jar").toString());
        // Consistent only when both signals agree. For example, active true with pid 0 returns
        // "active:true pid:0", which fails the caller's assertEquals and shows both values.
        if (active == pid > 0) {
            return active ? "running" : "gone";
        }
        return "active:" + active + " pid:" + pid;
    }

    /**
     * Runs the app jar with the arguments (it must succeed), or the sc stand-in when the first one
     * is sc; the stand-ins keep their state in dir/state.
     */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Calls to sc go straight to the tool in stubs/windows, with the leading "sc" dropped.
        if ("sc".equals(args[0])) {
            command.add(STUBS.resolve("sc").toString());
            command.addAll(List.of(args).subList(1, args.length));
        } else {
            // Uses the test's own JVM, found through java.home.
            command.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                    app.resolve("SendToPACS.jar").toString()));
            command.addAll(List.of(args));
        }
        Path log = dir.resolve("command.log");
        // Output and errors are merged into one file, which each call overwrites and then reads
        // back.
        ProcessBuilder builder = new ProcessBuilder(command).directory(app.toFile())
                .redirectErrorStream(true).redirectOutput(log.toFile());
        Map<String, String> env = builder.environment();
        // stubs/windows comes first, so its sc and netsh are found before any on the host PATH.
        env.put("PATH", STUBS + File.pathSeparator + env.get("PATH"));
        env.put("JAVA_HOME", System.getProperty("java.home"));
        env.put("STANDIN_STATE", dir.resolve("state").toString());
        Process process = builder.start();
        // Fails with the arguments as the message if the child does not finish within 150 s.
        assertTrue(process.waitFor(150, TimeUnit.SECONDS), String.join(" ", args));
        String output = Files.readString(log);
        // The exit status is checked only for jar runs; sc results are judged by their output.
        assertTrue(command.get(0).endsWith("sc") || process.exitValue() == 0, output);
        return output;
    }
}
