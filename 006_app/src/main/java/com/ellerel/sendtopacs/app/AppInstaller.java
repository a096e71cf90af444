/*
 * Installs, removes, starts and stops the application, either as a Windows service or as a plain
 * javaw process, depending on command words found in an argument list. runCommand loads the config
 * and logging, then acts in a fixed order: copy, uninstall, stop, install or start, and finally
 * port changes. Service actions run the service executable that setExeName resolves, so setExeName
 * must run before runServiceCommand. Process actions launch the bundled JRE on the jar and check
 * liveness over HTTP on localhost at the configured port. Paths and the port are cached in static
 * fields on first use.
 */
package com.ellerel.sendtopacs.app;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.HttpRequests;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;
import com.ellerel.utils.ThreadUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage application
 */
public final class AppInstaller
{
    private static final Logger LOG = LoggerFactory.getLogger(AppInstaller.class);
    private static final String JAVAW_EXE = "javaw.exe";
    private static final String JAR_NAME = "SendToPACS.jar";
    private static final String SERVICE_NAME = "SendToPACS";
    /** Windows service executable */
    private static final String SERVICE_NAME_EXE = "SendToPACSS.exe";
    /**
     * Lazily filled by getJar; getJre and getJhttp fill the next two fields in the same way.
     */
    private static Path jarPath;
    private static Path jhttpDir;
    private static Path jrePath;
    /**
     * Set only by setExeName, so it stays null until an install or uninstall command has run.
     */
    private static Path serviceExePath;
    /**
     * Zero means the port has not been read yet; see getPort.
     */
    private static int appPort;

    /** Windows service message */
    private static final String INSTALL_MSG = "install";
    private static final String UNINSTALL_MSG = "uninstall";
    private static final String START_MSG = "start";
    private static final String STOP_MSG = "stop";
    /** Add port command message */
    private static final String ADD_PORT_MSG = "addPort";
    /** Remove port command message */
    private static final String REMOVE_PORT_MSG = "removePort";
    /** Copy command message */
    private static final String COPY_MSG = "copy";

    /**
     * runCommand acts only when the argument list holds at least one of these words.
     */
    private static final List<String> allowCommands = Arrays
            .asList(ADD_PORT_MSG, REMOVE_PORT_MSG, STOP_MSG, START_MSG, UNINSTALL_MSG, INSTALL_MSG, COPY_MSG);

    private AppInstaller()
    {
        //
    }

    /**
     * Run command with parameters. Returns if command was run
     * @param arguments
     * @return
     */
    public static boolean runCommand(List<String> arguments)
    {
        // A single known word is enough; otherwise nothing is loaded or changed and false is
        // returned.
        if (!allowCommands.stream().anyMatch(arguments::contains))
        {
            return false;
        }

        // Loaded first because the later steps read the app directory, the config path and private
        // data through Config.
        Config.loadConfigData();

        loadLogg();
        // Both port flags are read up front but handled last, after any service or process
        // changes.
        boolean addPort = arguments.contains(ADD_PORT_MSG);
        boolean removePort = arguments.contains(REMOVE_PORT_MSG);
        if (arguments.contains(COPY_MSG))
        {
            copyData(arguments);
        }
        // The service is stopped before it is removed; setExeName runs first because
        // runServiceCommand uses serviceExePath.
        if (arguments.contains(UNINSTALL_MSG))
        {
            setExeName();
            stopService();
            uninstallService();
        }
        if (arguments.contains(STOP_MSG))
        {
            stop();
        }
        // When "install" and "start" are both present, only the service path runs, since start is
        // in the else branch.
        if (arguments.contains(INSTALL_MSG))
        {
            setExeName();
            installService();
            startService();
        }
        else if (arguments.contains(START_MSG))
        {
            start();
        }
        if (removePort || addPort)
        {
            // Settings are built from the private config data; when both flags are given, ports
            // are removed before they are added.
            StationSettings settings = new StationSettings();
            settings.setPrivateConfigData(Config.getPrivateData(""));
            settings.loadSettingsData();
            if (removePort)
            {
                settings.removePorts();
            }
            if (addPort)
            {
                settings.addPorts();
            }
        }

        // Returns true even when steps only logged failures; exceptions from loadLogg or
        // setExeName still propagate.
        return true;
    }

    /**
     * Every argument after the word "copy" is read: the first non-empty one becomes the source and
     * each later one overwrites the target. For example, [copy, "C:\a", "D:\b"] copies C:\a to
     * D:\b.
     */
    private static void copyData(List<String> arguments)
    {
        boolean readArgs = false;
        String fromPath = "";
        String toPath = "";
        for (String item : arguments)
        {
            if (readArgs)
            {
                if (fromPath.isEmpty())
                {
                    fromPath = item;
                }
                else
                {
                    toPath = item;
                }
            }
            // Checked after the reading step so that the word "copy" itself is never taken as a
            // path.
            if (item.equals(COPY_MSG))
            {
                readArgs = true;
            }
        }
        PathUtils.copyFiles(getFilePath(fromPath), getFilePath(toPath));
    }

    private static Path getFilePath(String name)
    {
        // Quotes are stripped so that a quoted argument such as "C:\my dir" becomes a plain path.
        name = name.replace("\"", "");
        return Paths.get(name);
    }

    /**
     * Start log capturing
     */
    public static void loadLogg()
    {
        // An optional logback.xml in the app directory replaces the active logback configuration;
        // without it, the current configuration is kept.
        Path logging = Config.getAppDirectory().resolve("logback.xml");
        if (PathUtils.pathExist(logging))
        {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            // Reset clears the existing appenders and levels before the file is applied.
            loggerContext.reset();
            JoranConfigurator configurator = new JoranConfigurator();
            try (InputStream configStream = Files.newInputStream(logging))
            {
                configurator.setContext(loggerContext);
                configurator.doConfigure(configStream);
            }
            catch (Exception e)
            {
                // A read or parse failure aborts the caller with FailedException.
                throw new FailedException(e);
            }
        }
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.ellerel"))
                .setLevel(Level.DEBUG);
    }

    /**
     * Check if is service installed
     * @return
     */
    public static boolean installed()
    {
        // Runs "sc query" for the service through the wrapped command with a 5 second limit; the
        // service counts as installed when the output contains its name.
        ProcessData procData = new ProcessData();
        procData.setMaxWaitSec(5);
        procData.addCmd("sc", "query", "\"SendToPACS\"");
        procData.setCmd(CmdUtils.wrapCmd(procData.getCmd()));
        String stdout = CmdUtils.cmdResult(procData);
        return stdout.contains(SERVICE_NAME);
    }

    /**
     * Install service
     */
    public static void installService()
    {
        // An install is attempted only when the service is absent.
        if (!installed())
        {
            runServiceCommand("Install", "install");
            // runServiceCommand only logs a failed install: the flag is written only when the service exists
            if (installed())
            {
                addRemoveServiceFlag(true);
            }
        }
    }

    /**
     * Uninstall service
     */
    public static void uninstallService()
    {
        if (installed())
        {
            // The flag is cleared even if no service was found.
            runServiceCommand("Uninstall", "uninstall");
        }
        addRemoveServiceFlag(false);
    }

    /**
     * Start service
     */
    public static void startService()
    {
        // The service is started only when it has no pid. isRunning is then polled up to 15 times,
        // one second apart, and a false result from ThreadUtils.sleep also ends the wait.
        int pid = getServicePid();
        if (pid <= 0)
        {
            runServiceCommand("Start", "start");
            for (int i = 0; i < 15; i++)
            {
                if (isRunning() || !ThreadUtils.sleep(1000))
                {
                    break;
                }
            }
        }
    }

    /**
     * Stop service
     */
    public static void stopService()
    {
        // The service is stopped only when it has a pid; the pid is then checked up to 5 times,
        // one second apart.
        int pid = getServicePid();
        if (pid > 0)
        {
            runServiceCommand("Stop", "stop");
            for (int i = 0; i < 5; i++)
            {
                if (getServicePid() <= 0)
                {
                    break;
                }
                if (!ThreadUtils.sleep(1000))
                {
                    break;
                }
            }
        }
    }

    /**
     * Get current parocess ID for service
     * @return
     */
    public static int getServicePid()
    {
        return CmdUtils.getPid(SERVICE_NAME, SERVICE_NAME_EXE, Common.getString(CmdUtils.getLocalPid()), SERVICE_NAME);
    }

    /**
     * Run command for service
     * @param logName
     * @param commandName
     */
    public static void runServiceCommand(String logName, String commandName)
    {
        LOG.debug("{} service {}", logName, SERVICE_NAME);
        try
        {
            ProcessData procData = new ProcessData();
            procData.setMaxWaitSec(5);
            // The executable path is quoted so that an app directory containing spaces still
            // works.
            procData.addCmd("\"" + serviceExePath + "\"", commandName);
            CmdUtils.cmd(procData);
            // Any stderr output counts as a failure. Failures are only logged, never thrown, so
            // callers go on regardless.
            if (procData.getStdErr().isEmpty())
            {
                LOG.debug("{} service {} : {}", logName, SERVICE_NAME, procData);
            }
            else
            {
                LOG.error("Failed {} service {} : {}", logName, SERVICE_NAME, procData);
            }
        }
        catch (Exception e)
        {
            LOG.error("Failed {} service {}", logName, SERVICE_NAME, e);
        }
    }

    /**
     * @return .net version used - 2 or 4
     */
    public static int getDotNetVersion()
    {
        // Lists the Framework directories whose names start with v; any "v4." entry gives 4, and
        // anything else gives 2, including empty output.
        ProcessData procData = new ProcessData();
        procData.setMaxWaitSec(2);
        procData.addCmd("dir", "/b", "%windir%\\Microsoft.NET\\Framework\\v*");
        procData.setCmd(CmdUtils.wrapCmd(procData.getCmd()));
        String result = CmdUtils.cmdResult(procData);
        return result.contains("v4.") ? 4 : 2;
    }

    /**
     * Set executable name according to used ".net" version
     */
    private static void setExeName()
    {
        // When SendToPACSS.exe is missing, the .NET-specific build is renamed to it. With .NET 4,
        // SendToPACSS.NET4.exe becomes SendToPACSS.exe, and later calls find it and skip
        // detection.
        Path appDir = Config.getAppDirectory();
        serviceExePath = appDir.resolve(SERVICE_NAME_EXE);
        if (!PathUtils.pathExist(serviceExePath))
        {
            String name = "SendToPACSS.NET" + getDotNetVersion() + ".exe";
            Path exePath = Config.getAppDirectory().resolve(name);
            if (!PathUtils.pathExist(exePath))
            {
                throw new FailedException(name + " not found in " + appDir);
            }
            if (!PathUtils.renamePath(exePath, serviceExePath))
            {
                throw new FailedException(SERVICE_NAME_EXE + " not found in " + appDir);
            }
        }
    }

    /**
     * Wait till application is running. Stop application if process is running, but application fails to start
     * @return
     */
    private static boolean waitForRunning()
    {
        // Polls the /active endpoint up to 60 times, one second apart. A process that exists but
        // never answers is stopped, so start() can launch a fresh one.
        boolean running = false;
        for (int j = 0; j < 60; j++)
        {
            running = isRunning();
            if (running || !ThreadUtils.sleep(1000))
            {
                break;
            }
        }
        if (!running && processRunning())
        {
            stop();
        }
        return running;
    }

    /**
     * Kill all proccess entries
     */
    private static void killAll()
    {
        // Kills the pid reported by getHttpPid, when it is positive.
        int pid = getHttpPid();
        if (pid > 0)
        {
            CmdUtils.killPid(pid);
        }
    }

    /**
     * Start application
     */
    public static void start()
    {
        try
        {
            // An instance that already answers over HTTP is left alone; a process that exists but
            // does not answer is killed before launching.
            boolean running = isRunning();
            if (running)
            {
                return;
            }
            running = processRunning();
            if (running)
            {
                killAll();
            }
            // Both paths are quoted because of possible spaces; the heap is capped at 300 MB.
            String command = "\"" + getJre() + "\"" + " -Xmx300m -jar " + "\"" + getJar() + "\"";
            // Up to 5 attempts. A launch happens only when no process exists. If waitForRunning
            // gives up, it stops the process, so the next pass sees running as false and launches
            // again.
            for (int i = 0; i < 5; i++)
            {
                if (!running)
                {
                    // The app directory is used as the working directory.
                    CmdUtils.runProgram(command, getJhttp().toFile(), 3000);
                }
                running = processRunning();
                if (running)
                {
                    running = waitForRunning();
                }
                if (running)
                {
                    break;
                }
            }
            if (!running)
            {
                LOG.error("Failed to start:{}", JAR_NAME);
            }
            else
            {
                LOG.error("Running {}", JAR_NAME);
            }

        }
        catch (Exception e)
        {
            // Failures are logged and swallowed; the caller is not told whether the start worked.
            LOG.error("Failed to start", e);
        }
    }

    /**
     * Stop application if running
     */
    public static void stop()
    {
        try
        {
            // A process that does not answer over HTTP is killed directly, since it cannot be
            // asked to close.
            boolean running = isRunning();
            if (!running)
            {
                if (processRunning())
                {
                    killAll();
                }
                return;
            }
            // The application is first asked to close over HTTP, then the process is checked for
            // up to 10 seconds and killed if it is still there.
            sendClose();
            for (int i = 0; i < 10; i++)
            {
                running = processRunning();
                if (!running || !ThreadUtils.sleep(1000))
                {
                    break;
                }
            }
            if (running)
            {
                killAll();
                running = false;
            }
            LOG.debug("Running {}:{}", JAR_NAME, running);
        }
        catch (Exception e)
        {
            LOG.error("Failed to stop", e);
        }
    }

    /**
     * Get current parocess ID for SendToPACS
     * @return
     */
    public static int getHttpPid()
    {
        return CmdUtils.getPid(JAR_NAME, JAVAW_EXE, Common.getString(CmdUtils.getLocalPid()), JAR_NAME);
    }

    /**
     * Check if process for SendToPACS is running
     * @return
     */
    public static boolean processRunning()
    {
        return getHttpPid() > 0;
    }

    private static Path getJre()
    {
        if (jrePath == null)
        {
            // For example, an app directory of C:\App gives C:\App\jre\bin\javaw.exe.
            jrePath = Config.getAppDirectory().resolve("jre").resolve("bin").resolve(JAVAW_EXE);
        }
        return jrePath;
    }

    private static Path getJhttp()
    {
        if (jhttpDir == null)
        {
            jhttpDir = Config.getAppDirectory();
        }
        return jhttpDir;
    }

    private static Path getJar()
    {
        if (jarPath == null)
        {
            jarPath = getJhttp().resolve(JAR_NAME);
        }
        return jarPath;
    }

    /**
     * Reads server.port from the config properties file once it is known. If the file fails to
     * load, the properties stay empty and the 8086 fallback applies.
     */
    private static int getPort()
    {
        if (appPort == 0)
        {
            Path config = Config.getConfigPath();
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(config))
            {
                properties.load(in);
            }
            catch (Exception e)
            {
                LOG.error("Failed to load properties:{}", config, e);
            }
            appPort = Common.getInt(properties.getProperty("server.port"));
            if (appPort <= 0)
            {
                // Used when server.port is missing or not positive.
                return 8086;
            }
            LOG.debug("{} port {}", JAR_NAME, appPort);
        }
        return appPort;
    }

    /**
     * Send request to close server
     */
    private static void sendClose()
    {
        int port = getPort();
        if (port <= 0)
        {
            return;
        }

        LOG.debug("Close {}", JAR_NAME);
        try
        {
            // Errors are ignored here; stop() then checks whether the process has exited.
            HttpRequests.makeGet("http://127.0.0.1:" + port + "/close");
        }
        catch (Exception e)
        {
            LOG.trace("Ignore error", e);
        }
    }

    /**
     * Check if SendToPACS is running
     * @return
     */
    public static boolean isRunning()
    {
        try
        {
            int port = getPort();
            if (port <= 0)
            {
                return false;
            }

            // The reply must be a JSON map with a truthy "active" entry; no server, bad JSON or
            // any other failure yields false.
            String data = HttpRequests.makeGet("http://127.0.0.1:" + port + "/active").getMessage();

            Map<String, Object> result = ObjectUtils.parseJsonMap(data);
            boolean active = result != null && Common.getBoolean(result.get("active"));
            LOG.debug("{} active:{}", JAR_NAME, active);
            return active;
        }
        catch (Exception e)
        {
            LOG.error("Failed to check active:{}", JAR_NAME, e);
        }
        return false;
    }

    /**
     * Add/remove "asService" flag in config file according to command
     * @param addFlag - true if add false otherwise
     */
    public static void addRemoveServiceFlag(boolean addFlag)
    {
        // The current state comes from the file itself, so the file is changed only when the
        // state must flip.
        Path configPath = Config.getConfigPath();
        boolean asService = PathUtils.getPathContent(configPath).contains("asService=true");
        if (!asService && addFlag)
        {
            String data = PathUtils.getPathContent(configPath);
            // A trailing newline is added first so the flag sits on its own line: "a=1" becomes
            // "a=1\nasService=true\n".
            if (!data.isEmpty() && data.charAt(data.length() - 1) != '\n')
            {
                data += "\n";
            }
            PathUtils.setPathContent(configPath, data + "asService=true\n");
        }
        if (asService && !addFlag)
        {
            String data = PathUtils.getPathContent(configPath);
            // Only the flag text is removed; the line break after it stays in the file.
            data = data.replace("asService=true", "");
            PathUtils.setPathContent(configPath, data);
        }
    }

}
