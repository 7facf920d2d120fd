/*
 * Parses hand-built JSON into PrintRequest with a plain ObjectMapper and checks what toReceiptData
 * makes of it: customerOwes taken from a trimmed numeric string or otherwise null, the fiscal link
 * trimmed, and no fiscal block when the link is blank.
 */
package com.dradelor.desktop.printing.assistant.model;

import com.dradelor.receipt.data.ReceiptData;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** How the posted JSON becomes the engine's receipt. */
class PrintRequestTest {

    private static ReceiptData read(String owes, String link) throws Exception {
        // owes and link are spliced in as raw JSON, so string values must carry their own quotes.
        // The unknown "extra" field must not make the read fail.
        return new ObjectMapper().readValue("{\"store\":{},\"sale\":{\"customerOwes\":" + owes + "},"
                + "\"zraReceipt\":{\"link\":" + link + ",\"extra\":1}}", PrintRequest.class).toReceiptData();
    }

    @Test
    void customerOwesIsReadLenientlyAndTheFiscalBlockNeedsALink() throws Exception {
        ReceiptData numeric = read("\" 12.5 \"", "\" https://verify.invalid \"");
        assertEquals(12.5, numeric.sale().customerOwes());
        assertEquals("https://verify.invalid", numeric.fiscal().link());
        assertNull(read("\"abc\"", "\"  \"").sale().customerOwes());
        assertNull(read("\"NaN\"", "null").sale().customerOwes());
        assertNull(read("3", "\"  \"").fiscal());
        assertEquals(41, new PrintRequest().paperWidthOrDefault());
    }
}
