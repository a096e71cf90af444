package com.ellerel.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs and finds programs. Callers write arguments as for Windows, where the argument parser
 * drops quote characters (a path quoted by hand: "\"" + path + "\""). Elsewhere each argument
 * goes to the program as it is, so cmd drops such a surrounding quote pair there, except for
 * a line run through the shell (wrapCmd), which reads its own quotes.
 */
public final class CmdUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CmdUtils.class);

    public static final boolean OS_WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    private static final String SHELL = "/bin/sh";

    private CmdUtils() {
    }

    /**
     * Quoted on Windows (cmd /c lines and paths with spaces), the plain path elsewhere; null gives "".
     */
    public static String wrapPath(Path path) {
        if (path == null) {
            return "";
        }
        return OS_WINDOWS ? "\"" + path + "\"" : path.toString();
    }

    /**
     * A path for a line run through the shell (wrapCmd(String)): quoted for sh, so spaces and other
     * special characters stay part of the path.
     */
    public static String wrapPathEscapeSpaces(Path path) {
        if (path == null || OS_WINDOWS) {
            return wrapPath(path);
        }
        return "'" + path.toString().replace("'", "'\\''") + "'";
    }

    /**
     * Runs the line through the system shell: cmd /c on Windows, /bin/sh -c elsewhere.
     */
    public static List<String> wrapCmd(String commandLine) {
        List<String> cmd = new ArrayList<>(OS_WINDOWS ? List.of("cmd", "/c") : List.of(SHELL, "-c"));
        cmd.add(commandLine);
        return cmd;
    }

    /**
     * Runs the arguments through the system shell; elsewhere than Windows they are joined with
     * spaces into one shell line, so the shell reads their quotes.
     */
    public static List<String> wrapCmd(List<String> command) {
        if (!OS_WINDOWS) {
            return wrapCmd(String.join(" ", command));
        }
        List<String> cmd = new ArrayList<>(List.of("cmd", "/c"));
        cmd.addAll(command);
        return cmd;
    }

    private static boolean isShellLine(List<String> cmd) {
        return cmd.size() > 2 && SHELL.equals(cmd.get(0)) && "-c".equals(cmd.get(1));
    }

    private static String unquote(String arg) {
        if (arg != null && arg.length() > 1 && arg.startsWith("\"") && arg.endsWith("\"")) {
            return arg.substring(1, arg.length() - 1);
        }
        return arg;
    }

    private static List<String> programArguments(List<String> cmd) {
        if (OS_WINDOWS || isShellLine(cmd)) {
            return cmd;
        }
        return cmd.stream().map(CmdUtils::unquote).toList();
    }

    /**
     * Runs the command and waits for it at most maxWaitSec (0: until it ends); a program still
     * running then is killed. Its output goes to stdOut / stdErr; a failure to start or the kill
     * is told in stdErr.
     */
    public static void cmd(ProcessData procData) {
        List<String> command = programArguments(procData.getCmd());
        procData.setStdOut("");
        procData.setStdErr("");
        if (command.isEmpty()) {
            procData.setStdErr("No command");
            return;
        }
        Path out = null;
        Path err = null;
        Process process = null;
        try {
            out = Files.createTempFile("cmd", ".out");
            err = Files.createTempFile("cmd", ".err");
            process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
            process.getOutputStream().close();
            boolean ended = true;
            if (procData.getMaxWaitSec() > 0) {
                ended = process.waitFor(procData.getMaxWaitSec(), TimeUnit.SECONDS);
            } else {
                process.waitFor();
            }
            if (!ended) {
                killProcess(process.toHandle());
            }
            procData.setStdOut(readOutput(out));
            procData.setStdErr(readOutput(err) + (ended ? "" : "Stopped after " + procData.getMaxWaitSec() + " s"));
        } catch (IOException e) {
            procData.setStdErr(e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            killProcess(process.toHandle());
            procData.setStdErr("Interrupted");
        } finally {
            deleteOutput(out);
            deleteOutput(err);
        }
        LOG.trace("Cmd:{}", procData);
    }

    private static String readOutput(Path file) throws IOException {
        return new String(Files.readAllBytes(file), Charset.defaultCharset());
    }

    private static void deleteOutput(Path file) {
        if (file != null) {
            file.toFile().delete();
        }
    }

    /**
     * @return stdout of the command, never null
     */
    public static String cmdResult(ProcessData procData) {
        cmd(procData);
        return procData.getStdOut();
    }

    public static long getLocalPid() {
        return ProcessHandle.current().pid();
    }

    /**
     * Processes other than ownPid and the processes that started it (a shell that runs us has the
     * same words in its command line).
     */
    private static Stream<ProcessHandle> otherProcesses(String ownPid) {
        Set<Long> skip = new HashSet<>();
        skip.add((long) Common.getInt(ownPid));
        Optional<ProcessHandle> item = Optional.of(ProcessHandle.current());
        while (item.isPresent()) {
            skip.add(item.get().pid());
            item = item.get().parent();
        }
        return ProcessHandle.allProcesses().filter(process -> !skip.contains(process.pid()));
    }

    private static String commandLine(ProcessHandle process) {
        if (!OS_WINDOWS) {
            try {
                byte[] data = Files.readAllBytes(Paths.get("/proc", Long.toString(process.pid()), "cmdline"));
                return new String(data, Charset.defaultCharset()).replace('\0', ' ').trim();
            } catch (Exception e) {
                // gone or no /proc: ask the JVM
            }
        }
        return process.info().commandLine().orElse(process.info().command().orElse(""));
    }

    /**
     * Id of a running program: on Windows the process named exe whose command line holds filter;
     * elsewhere a process whose command line (arguments joined with spaces) holds exe and filter.
     * The pid ownPid is never returned.
     * @param name what the program is called (for the log)
     * @return the pid, 0 when none runs
     */
    public static int getPid(String name, String exe, String ownPid, String filter) {
        int pid;
        if (OS_WINDOWS) {
            pid = getWindowsPid(exe, Common.getInt(ownPid), filter);
        } else {
            pid = otherProcesses(ownPid)
                    .filter(process -> {
                        String line = commandLine(process);
                        return line.contains(exe) && line.contains(filter);
                    })
                    .mapToInt(process -> (int) process.pid())
                    .findFirst()
                    .orElse(0);
        }
        LOG.debug("Pid of {}:{}", name, pid);
        return pid;
    }

    private static int getWindowsPid(String exe, int ownPid, String match) {
        ProcessData procData = new ProcessData(10);
        procData.addCmd("wmic", "process", "where", "name='" + exe + "'", "get", "CommandLine,ProcessId", "/format:list");
        String line = "";
        // list format: CommandLine=... then ProcessId=... for every process
        for (String row : cmdResult(procData).split("\\R")) {
            row = row.trim();
            if (row.startsWith("CommandLine=")) {
                line = row.substring("CommandLine=".length());
            } else if (row.startsWith("ProcessId=")) {
                int pid = Common.getInt(row.substring("ProcessId=".length()));
                if (pid > 0 && pid != ownPid && pid != getLocalPid() && line.contains(match)) {
                    return pid;
                }
                line = "";
            }
        }
        return 0;
    }

    private static void killProcess(ProcessHandle process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        try {
            process.onExit().get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.warn("Process still running:{}", process.pid());
        }
    }

    /**
     * Kills the process and the processes it started; never our own.
     */
    public static void killPid(int pid) {
        if (pid <= 0 || pid == getLocalPid()) {
            return;
        }
        ProcessHandle.of(pid).ifPresent(process -> {
            LOG.debug("Kill:{} {}", pid, commandLine(process));
            killProcess(process);
        });
    }

    /**
     * How many processes of the program run: on Windows by executable name, elsewhere those
     * whose command line holds the name.
     */
    public static int numberOfApplication(String name) {
        return (int) otherProcesses(Long.toString(getLocalPid()))
                .filter(process -> {
                    if (OS_WINDOWS) {
                        return process.info().command()
                                .map(command -> Paths.get(command).getFileName().toString().equalsIgnoreCase(name))
                                .orElse(false);
                    }
                    return commandLine(process).contains(name);
                })
                .count();
    }

    /**
     * Splits a command line as Windows does: spaces part arguments outside quotes, quote
     * characters are dropped ("\"/opt/my app/run\" -x" gives [/opt/my app/run, -x]).
     */
    private static List<String> splitCommandLine(String commandLine) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        boolean inArg = false;
        for (char c : Common.getString(commandLine).toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inArg = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inArg) {
                    args.add(arg.toString());
                    arg.setLength(0);
                    inArg = false;
                }
            } else {
                arg.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            args.add(arg.toString());
        }
        return args;
    }

    /**
     * Starts the program and leaves it running on its own (output discarded), then gives it
     * waitMs to come up.
     */
    public static void runProgram(String commandLine, File dir, int waitMs) {
        List<String> args = splitCommandLine(commandLine);
        LOG.debug("Run:{} in {}", args, dir);
        try {
            Process process = new ProcessBuilder(args)
                    .directory(dir)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().close();
            if (process.waitFor(Math.max(waitMs, 0), TimeUnit.MILLISECONDS)) {
                LOG.warn("Program ended at once:{} exit:{}", commandLine, process.exitValue());
            }
        } catch (IOException e) {
            LOG.error("Failed to run:{}", commandLine, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
