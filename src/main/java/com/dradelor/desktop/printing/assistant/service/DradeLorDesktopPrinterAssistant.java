/*
 * Prints a receipt on a named system printer through java.awt.print. printReceipt finds the
 * printer, builds a Receipt from the request and gives the job a Book from book(), where each
 * piece from Receipt.paginate becomes a page sized by pageFormat. Page height is the content plus
 * fixed slack, bottom margin and spare, at least 17 cm for a single page and at most 25 cm.
 */
package com.dradelor.desktop.printing.assistant.service;

import com.dradelor.desktop.printing.assistant.model.PrintRequest;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;

import org.springframework.stereotype.Service;

/**
 * This service is used to print the receipt using the specified printer.
 * The printer must be found by the printer name provided in the request.
 */
@Service
public class DradeLorDesktopPrinterAssistant {

    /** Smallest page height for a receipt printed as a single page. */
    private static final double MIN_PAGE_CM = 17;

    /** Longest page height; longer pages are cut off. */
    private static final double MAX_PAGE_CM = 25;

    /** Longest receipt the service will print at all. */
    private static final double MAX_RECEIPT_CM = 320;

    /** Extra space below the content of each page. */
    private static final double SLACK_POINTS = 12;

    /** Extra page height reserved beyond the content, slack and bottom margin. */
    private static final double DRIVER_SIZE_SPARE_POINTS = 72;

    /**
     * Errors if the printer is not found.
     */
    public boolean printReceipt(PrintRequest printRequest) {
        // A null request returns false without touching any printer.
        if (printRequest == null) {
            return false;
        }

        PrinterJob job = PrinterJob.getPrinterJob();

        // Lookup Specific Printer
        PrintService printer = findPrinter(printRequest.getPrinterName());
        // The installed list is looked up twice, once for the log and once for the exception; the
        // controller answers this exception with 404.
        if (printer == null) {
            String wanted = printRequest.getPrinterName();
            System.out.println("Printer " + wanted + " not found. Installed: " + availablePrinterNames());
            throw new PrinterNotFoundException(wanted, availablePrinterNames());
        }

        try {
            job.setPrintService(printer);
        } catch (PrinterException e) {
            // A print service the job rejects surfaces as an unchecked exception, which the
            // controller answers as a generic 500.
            throw new RuntimeException(e);
        }

        // Print the receipt.
        Receipt r = new Receipt();
        r.setData(printRequest);
        // A supplier is passed because pageFormat changes the PageFormat it is given, and
        // defaultPage creates a new one on each call, so each page gets its own.
        job.setPageable(book(r, job::defaultPage));

        try {
            // A PrinterException gives false, which the controller reports as PRINT_FAILED.
            job.print();
            System.out.println("Receipt printed successfully.");
            return true;
        } catch (PrinterException e) {
            System.out.println("Failed to print the receipt.");
            System.out.println("Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * The system's printer by name, or null. A PrinterName attribute set narrows the
     * lookup.
     */
    public static PrintService findPrinter(String name) {
        // A null or blank name finds nothing; when several printers match, the first is used.
        if (name == null || name.isBlank()) return null;
        AttributeSet attrSet = new HashPrintServiceAttributeSet(new PrinterName(name, null));
        PrintService[] found = PrintServiceLookup.lookupPrintServices(null, attrSet);
        return found.length == 0 ? null : found[0];
    }

    /** Every printer the OS currently reports, in system order. */
    public static List<String> availablePrinterNames() {
        List<String> names = new ArrayList<>();
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            names.add(service.getName());
        }
        return names;
    }

    /**
     * One page per piece of the receipt, each as tall as its contents and no taller than
     * a page can be.
     */
    public static Book book(Receipt receipt, Supplier<PageFormat> defaultPage) {
        Book book = new Book();
        // Each piece holds at most maxPiece points of content, and the whole receipt is limited to
        // 320 cm, about 9,069 points.
        List<ReceiptPieces.Piece> pieces = receipt.paginate(maxPiece(), cmToPoints(MAX_RECEIPT_CM));
        for (ReceiptPieces.Piece piece : pieces) {
            // The minimum-height padding applies only when the receipt fits on one page.
            book.append(receipt, pageFormat(defaultPage.get(), piece.height(), pieces.size() == 1));
        }
        return book;
    }

    /**
     * The most content a single page can hold, in points: the longest page less the
     * spare, the slack, the bottom margin and one point.
     */
    static double maxPiece() {
        // Example: 708.5 − 72 − 12 − 28.3 − 1 ≈ 595.1 points. pageFormat then makes such a piece
        // 707.5 points tall, one under the 708.5 cap, so a full piece is not cut off.
        return cmToPoints(MAX_PAGE_CM) - DRIVER_SIZE_SPARE_POINTS - SLACK_POINTS
                - cmToPoints(1)
                - 1;
    }

    /**
     * A PageFormat 8cm wide and just deep enough for the content, padded to the minimum
     * height when the receipt is a single page and capped at the maximum.
     */
    public static PageFormat pageFormat(PageFormat pf, double contentHeight, boolean alone) {
        Paper paper = pf.getPaper();

        double width = cmToPoints(8);
        double tail = cmToPoints(1);          // bottom margin
        // Example: 300 points of content need 300 + 12 + 28.3 = 340.3, and 72 spare makes 412.3; a
        // page that stands alone is raised to 17 cm, about 481.8.
        double needed = contentHeight + SLACK_POINTS + tail;
        double height = needed + DRIVER_SIZE_SPARE_POINTS;
        if (alone) {
            height = Math.max(cmToPoints(MIN_PAGE_CM), height);
        }
        if (height > cmToPoints(MAX_PAGE_CM)) {
            System.out.println("This page is longer than a page can be; its end is cut off.");
            height = cmToPoints(MAX_PAGE_CM);
        }

        paper.setSize(width, height);
        // The imageable area starts 10 points in from the top left, keeps 10 points clear on the
        // right, and its height leaves out the 1 cm tail.
        paper.setImageableArea(10.0, 10.0, width - 20.0, height - tail);

        pf.setOrientation(PageFormat.PORTRAIT);
        pf.setPaper(paper);
        return pf;
    }

    protected static double cmToPoints(double cm) {
        // Centimetres are scaled by this factor into inches and then into points: 1 cm comes to
        // about 28.34 points and 8 cm to about 226.7.
        return inchToPoints(cm * 0.393600787);
    }

    /** From inches to points (1/72 inch). */
    protected static double inchToPoints(double inch) {
        return inch * 72.0;
    }
}
