package com.dradelor.desktop.printing.assistant.scheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Shuts this assistant down when its owner goes away: the parent process when its PID is
 * known, otherwise any running POS process.
 */
@Component
public class SelfDestruct {

    private static final Logger logger = LoggerFactory.getLogger(SelfDestruct.class);
    private static final String POS_PROCESS_NAME = "Gulani Stores - Desktop POS.exe";

    /**
     * The PID of the parent process; -1 when unknown. When it is known, the assistant stops
     * once that process exits.
     */
    @Value("${gulani.parent.pid:-1}")
    private long parentPid;

    /**
     * The first check runs a minute after start, then every 30 seconds, so the POS has time to
     * come up before its absence ends the process.
     */
    @Scheduled(initialDelay = 60_000, fixedRate = 30_000)
    public void shutDownWithTheParent() {
        try {
            // Any value of zero or below, including the -1 default, falls through to the name
            // search.
            if (parentPid > 0) {
                // A PID that no longer maps to a process counts as not alive.
                boolean alive = ProcessHandle.of(parentPid)
                        .map(ProcessHandle::isAlive)
                        .orElse(false);

                if (alive) {
                    logger.debug("Parent process {} is running", parentPid);

                    return;
                }

                logger.info("Parent process {} is gone. Shutting down printer assistant...",
                        parentPid);

                System.exit(0);

                return;
            }

            // No parent PID configured: the POS counts as running while a process by its
            // name exists.
            ProcessHandle.allProcesses()
                    .filter(process -> process.info().command().isPresent())
                    .filter(process -> process.info().command().get().contains(POS_PROCESS_NAME))
                    .findFirst()
                    .ifPresentOrElse(
                            process -> logger.debug("Gulani Stores - Desktop POS is running"),
                            () -> {
                                logger.info("Gulani Stores - Desktop POS not found. Shutting down printer assistant...");

                                System.exit(0);
                            });
        } catch (Exception e) {
            // A failed check is only logged, so the next scheduled run tries again rather than
            // exiting.
            logger.error("Could not check whether the POS is still running: {}", e.getMessage());
        }
    }
}
