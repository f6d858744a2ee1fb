/*
 * Builds one log entry: for each live thread, a line with its name, id, state and any lock it
 * waits on, then its frames, then a blank line.
 */
package com.ixsadex.connector.plugins.sharepoint.helper;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import lombok.extern.slf4j.Slf4j;

/**
 * Writes the stack of every live thread to the log, for debugging a crawl that hangs.
 */
@Slf4j
public final class ThreadDumpUtil {

    private ThreadDumpUtil() {}

    public static void writeThreadDumpToLog() {
        StringBuilder dump = new StringBuilder("Thread dump:\n");
        // The two true flags ask for locked monitors and synchronizers, which the JVM rejects
        // where it lacks support for them.
        for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            dump.append('"').append(thread.getThreadName()).append("\" Id=").append(thread.getThreadId())
                    .append(' ').append(thread.getThreadState());
            if (thread.getLockName() != null) {
                dump.append(" on ").append(thread.getLockName());
            }
            dump.append('\n');
            for (StackTraceElement frame : thread.getStackTrace()) {
                dump.append("\tat ").append(frame).append('\n');
            }
            dump.append('\n');
        }
        // The whole dump goes out as one INFO message, so nothing is written when INFO is off for
        // this logger.
        log.info("{}", dump);
    }
}
