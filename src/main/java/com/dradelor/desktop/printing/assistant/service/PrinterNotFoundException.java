package com.dradelor.desktop.printing.assistant.service;

import java.util.List;

/**
 * Thrown when a print job names a printer this computer does not have installed. Carries
 * the names of the printers that do exist.
 */
public class PrinterNotFoundException extends RuntimeException {

    private final String printerName;
    private final List<String> availablePrinters;

    public PrinterNotFoundException(String printerName, List<String> availablePrinters) {
        // A null name appears as "null" in the message.
        super("Printer \"" + printerName + "\" is not installed on this computer.");

        this.printerName = printerName;
        this.availablePrinters = availablePrinters;
    }

    public String getPrinterName() {
        return printerName;
    }

    public List<String> getAvailablePrinters() {
        return availablePrinters;
    }
}
