package com.ellerel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Running, finding and killing programs on Linux with arguments written as for Windows.
 */
class CmdUtilsTest {

    @BeforeAll
    static void linuxOnly() {
        assumeFalse(CmdUtils.OS_WINDOWS);
    }

    private static String ownPid() {
        return Common.getString(CmdUtils.getLocalPid());
    }

    @Test
    void handQuotedArgumentsReachTheProgramWithoutQuotes() {
        ProcessData procData = new ProcessData(10).addCmd("printf", "%s:", "\"a b\"", "c");
        assertEquals("a b:c:", CmdUtils.cmdResult(procData));

        // a shell line keeps its quotes for the shell
        procData.reset();
        procData.addCmd("printf", "%s:", "\"a b\"", "c");
        procData.setCmd(CmdUtils.wrapCmd(procData.getCmd()));
        assertEquals("a b:c:", CmdUtils.cmdResult(procData));
    }

    @Test
    void failuresAreToldInStdErr() {
        ProcessData missing = new ProcessData(5).addCmd("no-such-program-here");
        assertEquals("", CmdUtils.cmdResult(missing));
        assertFalse(missing.getStdErr().isEmpty());

        long start = System.currentTimeMillis();
        ProcessData slow = new ProcessData(1).addCmd("sleep", "20");
        CmdUtils.cmd(slow);
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertTrue(slow.getStdErr().contains("Stopped after 1 s"));
    }

    @Test
    void detachedProgramIsFoundByCommandLineAndKilled(@TempDir Path dir) throws Exception {
        Path exe = dir.resolve("fake app.exe");
        Files.writeString(exe, "#!/bin/sh\nsleep 60\n");
        assertTrue(exe.toFile().setExecutable(true));
        String marker = "marker" + System.nanoTime();

        CmdUtils.runProgram("\"" + exe + "\" " + marker, dir.toFile(), 300);
        int pid = CmdUtils.getPid("fake", "fake app.exe", ownPid(), marker);
        assertTrue(pid > 0);
        assertEquals(1, CmdUtils.numberOfApplication(marker));
        assertEquals(0, CmdUtils.getPid("fake", "other.exe", ownPid(), marker));

        CmdUtils.killPid(pid);
        assertEquals(0, CmdUtils.getPid("fake", "fake app.exe", ownPid(), marker));
        assertEquals(0, CmdUtils.numberOfApplication(marker));
    }

    @Test
    void ownProcessIsNeverFound() throws Exception {
        String ownLine = Files.readString(Path.of("/proc/self/cmdline")).replace('\0', ' ').trim();
        assertEquals(0, CmdUtils.getPid("self", "", ownPid(), ownLine));
    }
}
