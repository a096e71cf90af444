package com.ellerel.utils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A command for CmdUtils.cmd and what it printed. maxWaitSec 0 waits until the program ends.
 */
@Getter
@ToString
public class ProcessData {
    private List<String> cmd = new ArrayList<>();
    @Setter
    private long maxWaitSec;
    @Setter
    private String stdOut = "";
    @Setter
    private String stdErr = "";

    public ProcessData() {
    }

    public ProcessData(int maxWaitSec) {
        this.maxWaitSec = maxWaitSec;
    }

    public ProcessData addCmd(String... args) {
        Collections.addAll(cmd, args);
        return this;
    }

    public void setCmd(List<String> cmd) {
        this.cmd = new ArrayList<>(cmd);
    }

    public String getStdOut() {
        return Common.getString(stdOut);
    }

    public String getStdErr() {
        return Common.getString(stdErr);
    }

    /**
     * Drops the command and its output, keeps maxWaitSec.
     */
    public void reset() {
        cmd.clear();
        stdOut = "";
        stdErr = "";
    }
}
