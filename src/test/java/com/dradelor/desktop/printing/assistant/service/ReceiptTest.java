/*
 * Checks two static rules without printing anything. Receipt.decodeLogo returns an image only for
 * Base64 image data within MAX_LOGO_SIDE and null otherwise.
 * DradeLorDesktopPrinterAssistant.pageFormat raises the page height to 17 cm when its flag is
 * true, caps it at 25 cm, and keeps the printable area on the paper.
 */
package com.dradelor.desktop.printing.assistant.service;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The logo and page rules a print rests on. */
class ReceiptTest {

    private static String png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank TYPE_BYTE_BINARY image, PNG-encoded and then Base64-encoded, the form in which
        // logos arrive.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    void onlyReadableLogosWithinTheSizeLimitAreDecoded() throws Exception {
        assertNotNull(Receipt.decodeLogo(png(40, 20)));
        // One pixel over the limit on the width alone is enough to be refused.
        assertNull(Receipt.decodeLogo(png(Receipt.MAX_LOGO_SIDE + 1, 1)));
        assertNull(Receipt.decodeLogo("not base64!"));
        // Valid Base64 of bytes that are not an image gives null rather than an exception.
        assertNull(Receipt.decodeLogo(Base64.getEncoder().encodeToString("text".getBytes())));
    }

    @Test
    void pagesAreAtLeastTheMinimumAloneAndAtMostTheMaximum() {
        double min = DradeLorDesktopPrinterAssistant.cmToPoints(17);
        double max = DradeLorDesktopPrinterAssistant.cmToPoints(25);
        assertEquals(min, DradeLorDesktopPrinterAssistant.pageFormat(new PageFormat(), 100, true).getHeight(), 0.01);
        // With the flag false, the height is 100 plus 12, one centimetre and 72 points, about 212
        // points. That is below the 17 cm minimum of about 482 points, so the minimum applies only
        // when the flag is true.
        assertEquals(100 + 12 + DradeLorDesktopPrinterAssistant.cmToPoints(1) + 72,
                DradeLorDesktopPrinterAssistant.pageFormat(new PageFormat(), 100, false).getHeight(), 0.01);
        assertEquals(max, DradeLorDesktopPrinterAssistant.pageFormat(new PageFormat(), 5000, true).getHeight(), 0.01);
    }

    @Test
    void thePrintableAreaStaysOnThePaper() {
        PageFormat page = DradeLorDesktopPrinterAssistant.pageFormat(new PageFormat(), 100, true);
        assertTrue(page.getImageableX() + page.getImageableWidth() <= page.getWidth());
    }
}
