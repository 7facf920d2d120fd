/*
 * Runs the assistant on a random port and drives it over real HTTP, sending requests with no,
 * wrong or right X-Print-Token headers and checking status codes and the JSON "code" fields of
 * refusals. One test also calls PrintTokenFilter and PrinterController directly, with an empty
 * configured token. The printer tests need the ReceiptPDF queue to be installed. The print test
 * then polls ~/PDF for a PDF written after the request and reads its text back with PDFBox to
 * check the rendered receipt. The tests share only the client, the mapper and the port, and each
 * one builds its own requests.
 */
package com.dradelor.desktop.printing.assistant;

import com.dradelor.desktop.printing.assistant.controller.PrinterController;
import com.dradelor.desktop.printing.assistant.security.PrintTokenFilter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The assistant's jobs through its HTTP API on a random port. Printing goes to the ReceiptPDF
 * cups-pdf queue that setup-printer.sh adds; its PDFs land in ~/PDF.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "gulani.print.token=test-token")
class PrintingAssistantApiTest {

    /**
     * The queue that the listing, check, missing-printer and print tests all expect to find
     * installed.
     */
    private static final String PRINTER = "ReceiptPDF";

    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Reads response bodies so fields such as code, status, proof and installed can be compared.
     */
    private final ObjectMapper json = new ObjectMapper();

    /**
     * Injected after the server has bound its random port, so every URI is built when its request
     * is made.
     */
    @LocalServerPort
    private int port;

    /** This JVM stands as the POS parent, so SelfDestruct leaves the tests running. */
    @DynamicPropertySource
    static void parent(DynamicPropertyRegistry registry) {
        // The supplier yields the pid of the JVM running the tests, which stays alive for the
        // whole run.
        registry.add("gulani.parent.pid", () -> ProcessHandle.current().pid());
    }

    /**
     * Sends synchronously and buffers the whole response body as a String; callers build the
     * request and this finishes it.
     */
    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder get(String path, String token) {
        // A null token leaves the header out entirely, which is a different case from sending a
        // wrong value or an empty one. The method stays GET unless the caller sets another.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        return token == null ? b : b.header("X-Print-Token", token);
    }

    private HttpResponse<String> print(String body) throws Exception {
        // The body goes out exactly as given, so callers write their JSON by hand with escaped
        // quotes.
        return send(get("/api/print", "test-token").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void everyPathButHealthNeedsTheToken() throws Exception {
        // There are three cases: no header, a wrong value and the right one. Only the last gets
        // 200.
        assertEquals(401, send(get("/api/printers", null)).statusCode());
        assertEquals(401, send(get("/api/printers", "wrong")).statusCode());
        assertEquals(200, send(get("/api/printers", "test-token")).statusCode());

        // With no token configured nothing but health passes, and health cannot prove anything.
        MockHttpServletResponse refused = new MockHttpServletResponse();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/printers");
        // The header matches the filter's configured empty token exactly, yet the request must
        // still be refused with 503 rather than passed on.
        request.addHeader("X-Print-Token", "");
        new PrintTokenFilter("").doFilter(request, refused, new MockFilterChain());
        assertEquals(503, refused.getStatus());
        // "abcdefghijklmnop" has exactly 16 allowed characters, the least ReadyProof accepts. The
        // 503 therefore comes from the missing token, not from a bad challenge.
        assertEquals(503, new PrinterController(null, "").health("abcdefghijklmnop").getStatusCode().value());
    }

    @Test
    void healthAnswersPlainlyOrWithAProof() throws Exception {
        // With no challenge, health answers in plain text rather than JSON.
        HttpResponse<String> plain = send(get("/api/health", null));
        assertEquals("Service is running", plain.body());

        // "short" has 5 characters, below the 16 the challenge pattern needs, so it is refused
        // with 400 before any proof is made.
        HttpResponse<String> bad = send(get("/api/health?challenge=short", null));
        assertEquals(400, bad.statusCode());
        assertEquals("BAD_CHALLENGE", json.readTree(bad.body()).get("code").asText());

        // These 17 characters all come from the allowed set, including '-' and '_', so the
        // challenge passes the pattern and needs no URL escaping.
        String challenge = "Ab-_0123456789xyz";
        JsonNode good = json.readTree(send(get("/api/health?challenge=" + challenge, null)).body());
        // Recomputes the proof independently, the same way ReadyProof.proof does: HMAC-SHA256
        // keyed with the token's UTF-8 bytes, formatted as lowercase hex.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("test-token".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = HexFormat.of().formatHex(mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8)));
        assertEquals("ready", good.get("status").asText());
        assertEquals(expected, good.get("proof").asText());
    }

    @Test
    void anOversizedChunkedBodyIsRefused() throws Exception {
        // The template alone is 8 MiB plus 1 KiB of 'a'. A chunked body has no Content-Length to
        // check up front, so only counting bytes as they are read can stop it.
        byte[] body = ("{\"template\":\"" + "a".repeat(8 * 1024 * 1024 + 1024) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        // An input stream publisher has no length, so the body goes out chunked.
        HttpResponse<String> response = send(get("/api/print", "test-token")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(body))));
        // 413 with REQUEST_TOO_LARGE is how the controller answers the RequestTooLargeException
        // thrown once the counted bytes pass the limit.
        assertEquals(413, response.statusCode());
        assertEquals("REQUEST_TOO_LARGE", json.readTree(response.body()).get("code").asText());
    }

    @Test
    void printersAreListedAndChecked() throws Exception {
        assertTrue(send(get("/api/printers", "test-token")).body().contains(PRINTER));
        // The name goes into the query unescaped, which works only because ReceiptPDF and Nope
        // need no escaping.
        JsonNode check = json.readTree(send(get("/api/printers/check?name=" + PRINTER, "test-token")).body());
        assertTrue(check.get("installed").asBoolean());
        JsonNode missing = json.readTree(send(get("/api/printers/check?name=Nope", "test-token")).body());
        // An unknown name still gets a JSON body, with installed set to false.
        assertEquals(false, missing.get("installed").asBoolean());
    }

    @Test
    void aReceiptPrintsToThePdfQueue() throws Exception {
        BufferedImage logo = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 20 image is enough to exercise the logo path; its PNG bytes are
        // Base64-encoded into the JSON below.
        ImageIO.write(logo, "png", png);
        // Each \\n in the source is a backslash and an n in the string, which the JSON parser
        // turns into a newline, so the template arrives as separate lines.
        String template = "[center][logo 120]\\n[center][bold][double]{store.name}\\n[line]\\n[items]\\n"
                + "[line]\\n[bold]Paid|{sale.amountPaid}\\nOwes|{sale.customerOwes}\\n[center][qr 200]\\n[cut]";
        // zraReceipt carries only a link, which is enough for a fiscal block, so the [qr 200] line
        // draws a QR code of it.
        String body = "{\"printerName\":\"" + PRINTER + "\",\"paperWidth\":48,"
                + "\"logo\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\","
                + "\"template\":\"" + template + "\",\"store\":{\"name\":\"Corner Shop\"},"
                + "\"sale\":{\"id\":\"S1\",\"amountPaid\":57.5,\"customerOwes\":\"3\",\"items\":["
                + "{\"name\":\"Bread\",\"qty\":2,\"price\":12.5,\"total\":25},"
                + "{\"name\":\"Milk\",\"qty\":1,\"price\":35,\"discount\":2.5,\"total\":32.5}]},"
                + "\"zraReceipt\":{\"link\":\"https://verify.invalid/abc\"}}";
        // Starting a second early keeps a PDF from being missed when its file time is rounded down
        // to the second.
        long start = System.currentTimeMillis() - 1000;
        // A 200 only means the job was accepted; the PDF appears later, so its text is polled for.
        assertEquals(200, print(body).statusCode());

        String text = printedText(start);
        // Bread's qty 2 prints as "2" after trailing zeros are stripped, and its price 12.5 as
        // 12.50. amountPaid 57.5 becomes 57.50, and the string "3" for customerOwes becomes 3.00.
        for (String shown : new String[]{"Corner Shop", "Bread", "2 x 12.50", "25.00", "Milk", "32.50",
                "Paid", "57.50", "Owes", "3.00"}) {
            assertTrue(text.contains(shown), shown + " missing from:\n" + text);
        }
    }

    /** The text of the first PDF cups-pdf writes after {@code start}, waiting up to a minute. */
    private static String printedText(long start) throws Exception {
        File folder = new File(System.getProperty("user.home"), "PDF");
        // 120 tries 500 ms apart give the one-minute wait.
        for (int i = 0; i < 120; i++) {
            File[] pdfs = folder.listFiles((dir, name) -> name.endsWith(".pdf"));
            // listFiles returns null when the folder is missing or unreadable; that is treated as
            // no PDFs, so polling goes on.
            for (File pdf : pdfs == null ? new File[0] : pdfs) {
                // Any PDF modified at or after start is taken, not just the newest; files from
                // earlier runs are skipped by their time.
                if (pdf.lastModified() >= start) {
                    try (PDDocument document = Loader.loadPDF(pdf)) {
                        // Maps U+2212 MINUS SIGN to '-' so the checks, written with ASCII hyphens,
                        // still match.
                        return new PDFTextStripper().getText(document).replace('\u2212', '-');
                    } catch (Exception stillBeingWritten) {
                        // cups-pdf has not finished the file; look again.
                    }
                }
            }
            Thread.sleep(500);
        }
        // Reached only after all 120 tries find no readable PDF.
        throw new AssertionError("No PDF was printed to " + folder);
    }

    @Test
    void aMissingPrinterAnswersWithTheInstalledList() throws Exception {
        // The printer name is unknown, so the answer is 404 even though the rest of the body is
        // minimal.
        HttpResponse<String> response = print(
                "{\"printerName\":\"Nope\",\"template\":\"x\",\"store\":{},\"sale\":{}}");
        assertEquals(404, response.statusCode());
        JsonNode body = json.readTree(response.body());
        assertEquals("PRINTER_NOT_FOUND", body.get("code").asText());
        // availablePrinters is checked as JSON text, so the check holds whether it is an array or
        // a string.
        assertTrue(body.get("availablePrinters").toString().contains(PRINTER));
    }

    @Test
    void anEmptyTemplateIsRefused() throws Exception {
        // The body has no store or sale; the empty template alone draws the 400 MISSING_TEMPLATE
        // answer.
        HttpResponse<String> response = print("{\"printerName\":\"" + PRINTER + "\",\"template\":\"\"}");
        assertEquals(400, response.statusCode());
        assertEquals("MISSING_TEMPLATE", json.readTree(response.body()).get("code").asText());
    }
}
