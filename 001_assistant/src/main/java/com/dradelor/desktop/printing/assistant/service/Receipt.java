package com.dradelor.desktop.printing.assistant.service;

import com.dradelor.desktop.printing.assistant.model.PrintRequest;
import com.dradelor.receipt.parse.TemplateParser;
import com.dradelor.receipt.render.LayoutEngine;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public class Receipt implements Printable {

    private PrintRequest request;

    /** Provide the parsed print request to render. */
    public void setData(PrintRequest request) {
        this.request = request;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // The receipt is always a single page; any later index ends the job.
        if (pageIndex != 0) {
            return NO_SUCH_PAGE;
        }

        Graphics2D g2d = (Graphics2D) graphics;
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        g2d.setColor(Color.WHITE);
        // The imageable area is painted white after the origin moves to its corner, so the fill
        // covers exactly the printable region.
        g2d.fillRect(0, 0, (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
        g2d.setColor(Color.BLACK);

        render(g2d);
        return PAGE_EXISTS;
    }

    /** Laid-out height of the receipt, measured on a scratch image. */
    public double contentHeight() {
        // A 1x1 image is enough because only font metrics and the laid-out height are needed;
        // nothing drawn here is kept.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = scratch.createGraphics();
        try {
            return render(g2d).heightUsed();
        } finally {
            g2d.dispose();
        }
    }

    /**
     * Render the receipt onto {@code g2d} and return the target (for its laid-out
     * height). The columns honour the paper width the request carries (ZRA
     * fallback when absent) and the logo the request carries, bundled fallback
     * when absent/undecodable.
     */
    private Graphics2DTarget render(Graphics2D g2d) {
        // Width, grid and logo are derived on every call, so measuring and printing the same
        // request give the same layout.
        int paperWidth = request.paperWidthOrDefault();
        Graphics2DTarget target = new Graphics2DTarget(g2d, paperWidth,
                Graphics2DTarget.gridWidth(g2d, paperWidth), loadLogo());
        // The template is parsed on each render, so contentHeight followed by print parses it
        // twice.
        LayoutEngine.render(TemplateParser.parse(request.getTemplate()),
                request.toReceiptData(), target);
        return target;
    }

    /** The logo to draw: the one carried by this request, else the one bundled with the app. */
    private BufferedImage loadLogo() {
        BufferedImage sent = decodeLogo(request.getLogo());
        // A request logo that fails to decode falls back to the bundled image rather than printing
        // no logo.
        return sent != null ? sent : bundledLogo();
    }

    /** Decode a base64-encoded logo the request carried (PNG/JPG/...), or null on any failure. */
    private static BufferedImage decodeLogo(String base64) {
        if (base64 == null || base64.isBlank()) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO returns null for bytes it cannot read as an image; that null goes back to
            // loadLogo, which then uses the bundled logo.
            if (img == null) {
                System.err.println("The logo sent with this print is not a readable image.");
            }
            return img;
        } catch (Exception e) {
            System.err.println("Could not decode the logo sent with this print: " + e.getMessage());
            return null;
        }
    }

    /** The logo bundled with the app (the fallback), or null if missing/unreadable. */
    private BufferedImage bundledLogo() {
        try (InputStream in = getClass().getResourceAsStream("/logo-receipt.png")) {
            // A missing resource yields null, so the receipt renders without any logo.
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            System.err.println("Failed to load the logo image: " + e.getMessage());
            return null;
        }
    }
}
