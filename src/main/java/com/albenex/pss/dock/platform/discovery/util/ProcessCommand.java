package com.albenex.pss.dock.platform.discovery.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A program and its arguments, run without a shell.
 */
public class ProcessCommand {
    private final List<String> args;

    private ProcessCommand(List<String> args) {
        this.args = Collections.unmodifiableList(args);
    }

    public static ProcessCommand noArgs(String cmd) {
        return withArgs(cmd);
    }

    /**
     * Null arguments are left out, so an optional argument can be passed as null.
     */
    public static ProcessCommand withArgs(String cmd, String... args) {
        List<String> list = new ArrayList<>();
        list.add(cmd);
        for (String arg : args) {
            if (arg != null) {
                list.add(arg);
            }
        }
        return new ProcessCommand(list);
    }

    /**
     * The program followed by its arguments.
     */
    public List<String> args() {
        return args;
    }

    @Override
    public String toString() {
        return String.join(" ", args);
    }
}
