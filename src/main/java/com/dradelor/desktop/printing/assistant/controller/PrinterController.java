/*
 * Exposes the local printing service over HTTP under /api: printing a receipt, listing and
 * checking installed printers, a health check that can prove it holds the print token, and
 * shutdown. A print request is checked here and handed to DradeLorDesktopPrinterAssistant. Its
 * boolean result, or a PrinterNotFoundException, becomes the status code. Failure bodies come from
 * error(), so clients see the success, code and message keys, even for bodies Spring could not
 * parse.
 */
package com.dradelor.desktop.printing.assistant.controller;

import com.dradelor.desktop.printing.assistant.model.PrintRequest;
import com.dradelor.desktop.printing.assistant.security.ReadyProof;
import com.dradelor.desktop.printing.assistant.security.RequestTooLargeException;
import com.dradelor.desktop.printing.assistant.service.DradeLorDesktopPrinterAssistant;
import com.dradelor.desktop.printing.assistant.service.PrinterNotFoundException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class PrinterController {

    private final DradeLorDesktopPrinterAssistant printerAssistant;

    /** Shared secret for the ready handshake; empty when not configured. */
    private final String printToken;

    public PrinterController(DradeLorDesktopPrinterAssistant printerAssistant,
                             @Value("${gulani.print.token:}") String printToken) {
        this.printerAssistant = printerAssistant;
        // The @Value default already yields an empty string when the property is unset; the null
        // guard keeps the later isEmpty check from throwing when the constructor is called with
        // null.
        this.printToken = printToken == null ? "" : printToken;
    }

    @PostMapping("/print")
    public ResponseEntity<Map<String, Object>> printReceipt(@RequestBody PrintRequest printRequest) {
        try {
            // A null or empty template is refused with 400 before any printer lookup is made.
            if (printRequest.getTemplate() == null || printRequest.getTemplate().isEmpty()) {
                return ResponseEntity.badRequest().body(error("MISSING_TEMPLATE", "Missing template"));
            }
            // False here comes from a print job that raised an error after the printer was found,
            // so it is answered as 500 PRINT_FAILED.
            if (printerAssistant.printReceipt(printRequest)) {
                Map<String, Object> ok = new HashMap<>();
                ok.put("success", true);
                ok.put("message", "Receipt printed successfully");
                return ResponseEntity.ok(ok);
            }
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    error("PRINT_FAILED", "The printer was found but would not print. "
                            + "Check that it is switched on, connected and has paper."));
        } catch (PrinterNotFoundException e) {
            // This catch comes before the general one, so a missing printer answers 404 with the
            // requested name and the installed list.
            Map<String, Object> body = error("PRINTER_NOT_FOUND", e.getMessage());
            body.put("printerName", e.getPrinterName());
            body.put("availablePrinters", e.getAvailablePrinters());
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(body);
        } catch (Exception e) {
            // Other failures, such as a print service the job would not accept, are logged to
            // stderr with their class and message, while the client gets only a generic text.
            System.err.println("Error printing receipt: " + e.getClass().getName() + ": " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error("PRINT_FAILED",
                    "The receipt could not be printed. Check the printer and try again."));
        }
    }

    /**
     * A body that could not be read: answers 413 when the cause is an oversized request,
     * otherwise 400, both with the structured error shape.
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<Map<String, Object>> unreadableBody(HttpMessageNotReadableException e) {
        // The size limit applies while the JSON converter reads the stream, so the
        // RequestTooLargeException arrives wrapped, and the whole cause chain is searched for it.
        // A missing body also lands in this handler and gets 400.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof RequestTooLargeException) {
                return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(
                        error("REQUEST_TOO_LARGE", "The print request is too large."));
            }
        }
        return ResponseEntity.badRequest().body(error("BAD_REQUEST", "The print request could not be read."));
    }

    /** Every error carries the same shape. */
    private static Map<String, Object> error(String code, String message) {
        // Each call builds a fresh mutable map, so a caller may add fields, as the
        // PRINTER_NOT_FOUND branch does.
        Map<String, Object> body = new HashMap<>();
        body.put("success", false);
        body.put("code", code);
        body.put("message", message);
        return body;
    }

    @GetMapping("/printers")
    public ResponseEntity<String[]> listPrinters() {
        // A null flavour and null attributes ask for every print service; with none installed, the
        // response is an empty JSON array.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        String[] printerNames = new String[printServices.length];
        for (int i = 0; i < printServices.length; i++) {
            printerNames[i] = printServices[i].getName();
        }
        return ResponseEntity.ok(printerNames);
    }

    /**
     * The same printer lookup the print path runs, exposed on its own so the page can ask
     * whether a named printer is installed, along with the list of installed printers.
     */
    @GetMapping("/printers/check")
    public ResponseEntity<Map<String, Object>> checkPrinter(@RequestParam String name) {
        // installed is false for a blank name, since findPrinter returns null for it; Spring
        // refuses a missing name parameter with 400.
        List<String> available = DradeLorDesktopPrinterAssistant.availablePrinterNames();
        Map<String, Object> body = new HashMap<>();
        body.put("printerName", name);
        body.put("installed", DradeLorDesktopPrinterAssistant.findPrinter(name) != null);
        body.put("availablePrinters", available);
        return ResponseEntity.ok(body);
    }

    /**
     * Liveness check. With a challenge, also answers with a proof derived from the print
     * token and that challenge; the token itself is not returned.
     */
    @GetMapping("/health")
    public ResponseEntity<Object> health(@RequestParam(required = false) String challenge) {
        // Without a challenge the answer is plain text rather than the JSON shape.
        if (challenge == null) {
            return ResponseEntity.ok("Service is running");
        }
        // The checks run in this order: a malformed challenge gets 400 even when no token is
        // configured, and only a valid challenge with a token reaches the proof.
        if (!ReadyProof.isValidChallenge(challenge)) {
            return ResponseEntity.badRequest().body(error("BAD_CHALLENGE", "Bad challenge"));
        }
        if (printToken.isEmpty()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(error("NO_TOKEN", "Print token not configured"));
        }
        // Insertion order puts status before proof in the JSON.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "ready");
        body.put("proof", ReadyProof.proof(printToken, challenge));
        return ResponseEntity.ok(body);
    }

    @PostMapping("/shutdown")
    public ResponseEntity<String> shutdown() {
        // The exit runs on its own thread after a 200 ms pause, so this response can be written
        // first; an interrupt only shortens the pause, and the process still exits.
        new Thread(() -> {
            try { Thread.sleep(200); } catch (InterruptedException ignored) { }
            System.exit(0);
        }).start();
        return ResponseEntity.ok("Shutting down");
    }
}
