/*
 * Holds one print request, lays it out through the template parser and layout engine onto a
 * Graphics2DTarget, and hands it to Java printing one page at a time. setData binds a request and
 * clears everything derived from the previous one. paginate then measures the layout on a scratch
 * image, asks ReceiptPieces to cut it, and stores the pieces along with whether the end was cut
 * off. print shifts and clips each page onto its stored piece and renders the whole layout again.
 * The logo is decoded at most once per bound request, and only after its declared pixel size
 * passes the limits.
 */
package com.dradelor.desktop.printing.assistant.service;

import com.dradelor.desktop.printing.assistant.model.PrintRequest;
import com.dradelor.receipt.parse.TemplateParser;
import com.dradelor.receipt.render.LayoutEngine;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A single receipt, parsed and laid out in memory:
 *
 * <pre>
 *   Receipt receipt = new Receipt();
 *   receipt.setData(printRequest);
 *   List&lt;Piece&gt; pieces = receipt.paginate(maxPiece, maxTotal);
 * </pre>
 *
 * Every page of a print job is a view onto the stored pieces. A piece
 * preferably ends at a gap the layout reports, so a page does not start in
 * the middle of a row; only when no gap can be reached is a row sliced at the
 * page wall.
 */
public class Receipt implements Printable {

    /** The largest logo (base64 characters) a print may carry. */
    static final int MAX_LOGO_BASE64_CHARS = 4 * 1024 * 1024; // ~3 MB of image

    /**
     * The largest logo (pixels a side) a print may carry. The decoder produces
     * a full-resolution bitmap, so the declared size is checked before
     * anything is decoded.
     */
    static final int MAX_LOGO_SIDE = 4_000;

    /** The most pixels a logo may hold. */
    static final long MAX_LOGO_PIXELS = (long) MAX_LOGO_SIDE * MAX_LOGO_SIDE;

    /** Decodes the receipt's logo; injectable so tests dont need real image bytes. */
    private final Function<String, BufferedImage> decoder;

    /**
     * setData must run before any measuring, rendering or printing, because render reads this
     * request without a null check.
     */
    private PrintRequest request;

    // A font render context used only for measuring, independent of any printer or screen.
    private static final FontRenderContext MEASURE_CONTEXT =
            new FontRenderContext(null, false, false);

    /** Filled by {@link #paginate}; queried page by page from {@link #print}. */
    private List<ReceiptPieces.Piece> pieces;

    /** True when the last page was cut off the end of the receipt at the length limit. */
    private boolean cutShort;

    /** Decoded once, on first use: every page repaints the same image. */
    private BufferedImage logo;
    /**
     * This flag is kept apart from logo because a logo that came back null (absent or rejected)
     * must not be decoded again on every page.
     */
    private boolean logoLoaded;

    public Receipt() {
        this(Receipt::decodeLogo);
    }

    /** Injectable decoder for tests: no real image bytes needed to test logo placement. */
    Receipt(Function<String, BufferedImage> decoder) {
        this.decoder = decoder;
    }

    /**
     * Binds a request and discards anything measured for a previous one.
     */
    public synchronized void setData(PrintRequest request) {
        this.request = request;
        // With pieces null, print serves a single page at offset 0 with no clip until paginate
        // runs again.
        this.pieces = null;
        this.cutShort = false;
        this.logo = null;
        // Clearing the flag makes the newly bound request's logo get decoded on its next render.
        this.logoLoaded = false;
    }

    /**
     * Lays the receipt out and splits the result into printable pieces
     * of at most {@code maxPiece} px, preferably ending at gaps the layout
     * reports. Also remembers whether the receipt is cut short at
     * {@code maxTotal}. The result is stored, so every page of the
     * print job is a view onto these measurements.
     */
    public synchronized List<ReceiptPieces.Piece> paginate(double maxPiece, double maxTotal) {
        // Heights and gaps are in the pixels of this off-screen layout, so maxPiece and maxTotal
        // must use the same units.
        Graphics2DTarget measured = measure();
        pieces = ReceiptPieces.split(
                measured.heightUsed(), measured.gaps(), measured.fallbackGaps(), maxPiece, maxTotal);
        // split always appends a final piece, so get(size - 1) never fails. Example: height 3000,
        // maxTotal 2500, nearest gap 2400: the last bottom is 2400 < 3000, so cutShort is true.
        cutShort = pieces.get(pieces.size() - 1).bottom() < measured.heightUsed();
        return pieces;
    }

    /** True when the last paginate cut the receipt off at the length limit. */
    private synchronized boolean cutShortNow() {
        // Synchronized so that print reads the value paginate last wrote under the same lock.
        return cutShort;
    }

    /** The pieces stored by the last paginate, or null when none were computed. */
    synchronized List<ReceiptPieces.Piece> pieces() {
        return pieces;
    }

    /** The preferred cut heights of a fresh layout. */
    List<Double> gaps() {
        // gaps() and fallbackGaps() each run a complete fresh layout, so calling both lays the
        // receipt out twice.
        return measure().gaps();
    }

    /** The fallback cut heights of a fresh layout. */
    List<Double> fallbackGaps() {
        return measure().fallbackGaps();
    }

    /**
     * How tall the whole receipt wants to be, in pixels, measured off-screen:
     * nothing is drawn anywhere.
     */
    public double contentHeight() {
        return measure().heightUsed();
    }

    /**
     * Lays the receipt out against a throwaway surface only to record its
     * height and where it may be cut.
     */
    private Graphics2DTarget measure() {
        // Only metrics are needed, so whatever the layout draws lands on a 1×1 image that is
        // thrown away.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = scratch.createGraphics();
        try {
            return render(g2d);
        } finally {
            // Releases the graphics even when the template or layout throws.
            g2d.dispose();
        }
    }

    /** Lays the receipt out against the given surface, logo included. */
    private Graphics2DTarget render(Graphics2D g2d) {
        int paperWidth = request.paperWidthOrDefault();

        // Grid widths for the drawing surface and for the measuring context.
        double renderWidth = Graphics2DTarget.gridWidth(g2d, paperWidth);
        double measureWidth = Graphics2DTarget.gridWidth(MEASURE_CONTEXT, paperWidth);

        // The logo is identical on every page, so its decoded image is given
        // to the surface once instead of being decoded on every repaint.
        Graphics2DTarget target =
                new Graphics2DTarget(g2d, paperWidth, renderWidth, measureWidth, loadLogo());
        // The template is parsed again on every render, which means on every measurement and on
        // every printed page.
        LayoutEngine.render(TemplateParser.parse(request.getTemplate()), request.toReceiptData(), target);
        return target;
    }

    private synchronized BufferedImage loadLogo() {
        // Synchronized with setData, so a logo is decoded at most once per bound request even when
        // pages are rendered repeatedly.
        if (!logoLoaded) {
            String base64 = request.getLogo();
            logo = (base64 == null || base64.isBlank()) ? null : decoder.apply(base64);
            logoLoaded = true;
        }
        return logo;
    }

    /**
     * Decodes a base64 logo, or returns null (printing continues logo-less)
     * when there is none or it can be neither read nor decoded.
     */
    static BufferedImage decodeLogo(String base64) {
        if (base64 == null || base64.isBlank()) {
            return null;
        }
        // Checked before Base64 decoding so the byte array stays bounded: every 4 characters
        // decode to at most 3 bytes, so 4 Mi characters give at most 3 Mi bytes.
        if (base64.length() > MAX_LOGO_BASE64_CHARS) {
            System.err.println("The logo sent with this print is too big (over 4 MB); printing without it.");
            return null;
        }
        try {
            // Invalid Base64 makes the decoder throw IllegalArgumentException, which the catch
            // below turns into a null logo.
            byte[] bytes = Base64.getDecoder().decode(base64);
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
                // createImageInputStream may return null when no stream provider fits; that case
                // and the no-reader case give the same result.
                Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
                if (readers == null || !readers.hasNext()) {
                    System.err.println("The logo sent with this print is not a readable image.");
                    return null;
                }
                // Only the first matching reader is used; the others are not tried.
                ImageReader reader = readers.next();
                try {
                    // Seek-forward-only and ignore-metadata are both on, because only the first
                    // image and its size are needed.
                    reader.setInput(in, true, true);
                    // The declared size is checked from the header, before any pixel is decoded:
                    // a small file can claim thousands of pixels a side, and the decoded bitmap
                    // costs its full weight in memory.
                    int width = reader.getWidth(0);
                    int height = reader.getHeight(0);
                    if (!logoSizeAllowed(width, height)) {
                        System.err.println("The logo sent with this print is too large ("
                                + width + " x " + height + " pixels, at most "
                                + MAX_LOGO_SIDE + " a side); printing without it.");
                        return null;
                    }
                    // Only image 0 is decoded; any further frames are never read.
                    return reader.read(0);
                } finally {
                    // The reader is released whether the image is read, rejected for its size, or
                    // fails; try-with-resources closes the stream.
                    reader.dispose();
                }
            }
        } catch (Exception e) {
            // Any failure, including I/O and runtime errors from the reader, gives null, and
            // printing goes on without a logo.
            System.err.println("Could not decode the logo sent with this print: " + e.getMessage());
            return null;
        }
    }

    /** Whether an image of this declared size may be decoded and carried along to the printer. */
    static boolean logoSizeAllowed(int width, int height) {
        // Example: 5000 × 10 is rejected by the side limit, while 4000 × 4000 = 16,000,000 equals
        // MAX_LOGO_PIXELS and is allowed.
        if (width <= 0 || height <= 0 || width > MAX_LOGO_SIDE || height > MAX_LOGO_SIDE) {
            return false;
        }
        return (long) width * height <= MAX_LOGO_PIXELS;
    }

    // ===== Printable: Java calls print() once per page =====

    /**
     * Draws one page of the receipt. The graphics origin is moved to the
     * top-left of the page's printable area, shifted up by the top of the
     * page's piece.
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
            throws PrinterException {
        List<ReceiptPieces.Piece> pages = pieces();
        // When paginate has not run, exactly one page exists: the receipt drawn from y = 0 with no
        // clip.
        int pageCount = pages == null ? 1 : pages.size();
        // Returning NO_SUCH_PAGE past the last piece is how the print system learns the job has
        // ended.
        if (pageIndex < 0 || pageIndex >= pageCount) {
            return Printable.NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D) graphics;

        double top = pages == null ? 0 : pages.get(pageIndex).top();
        // Example: piece top 800 and imageable Y 20: content at receipt y = 800 lands at page y =
        // 20.
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY() - top);

        // The last page may run to the printable height — but not when the
        // receipt was cut short at the length limit, where it ends where the
        // paginator ended it.
        if (pageCount > 1 || cutShortNow()) {
            // A middle page, or a last page whose end was cut short, stops at its piece bottom.
            // Content after the chosen gap therefore appears only on the next page, or not at all.
            boolean runToPrintableHeight = pageIndex == pageCount - 1 && !cutShortNow();
            double bottom = runToPrintableHeight
                    ? top + pageFormat.getImageableHeight()
                    : pages.get(pageIndex).bottom();
            // Painters can draw outside the box they were given (logo drawn
            // bigger, text overflow): clip the page, exactly like it is cut off.
            g2d.clip(new Rectangle2D.Double(
                    0, top, pageFormat.getImageableWidth(), bottom - top));
        }

        // Paint the page background white.
        g2d.setColor(Color.WHITE);
        // In translated coordinates the fill starts at the piece top and covers one whole
        // imageable area, so the page is white before anything is drawn.
        g2d.fillRect(0, (int) Math.floor(top),
                (int) pageFormat.getImageableWidth(),
                (int) pageFormat.getImageableHeight());

        g2d.setColor(Color.BLACK);
        // The full receipt is laid out again on every page; only the translation and the clip
        // decide which part reaches paper.
        render(g2d);

        return Printable.PAGE_EXISTS;
    }

    /**
     * Draws the whole receipt straight onto the given surface, full height,
     * without pagination.
     */
    void drawWhole(Graphics2D g2d) {
        // No translation, clip or background fill is applied, so the caller's surface receives the
        // complete layout from y = 0.
        g2d.setColor(Color.BLACK);
        render(g2d);
    }
}
