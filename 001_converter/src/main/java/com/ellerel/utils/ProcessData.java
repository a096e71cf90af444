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
@Setter
@ToString
public class ProcessData {
    private List<String> cmd = new ArrayList<>();
    private long maxWaitSec;
    private String stdOut = "";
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

    /**
     * Drops the command and its output, keeps maxWaitSec.
     */
    public void reset() {
        cmd.clear();
        stdOut = "";
        stdErr = "";
    }
}
