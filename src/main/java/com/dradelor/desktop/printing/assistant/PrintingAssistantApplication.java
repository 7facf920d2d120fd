package com.dradelor.desktop.printing.assistant;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the printing assistant. Scheduling is on so SelfDestruct can end the process when the
 * POS goes away.
 */
@SpringBootApplication
@EnableScheduling
public class PrintingAssistantApplication {

    public static void main(String[] args) {
        SpringApplication.run(PrintingAssistantApplication.class, args);
    }
}
