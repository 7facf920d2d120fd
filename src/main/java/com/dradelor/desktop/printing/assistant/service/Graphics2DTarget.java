/*
 * Lays out a receipt on a Graphics2D page, using a vertical cursor y in points that each line,
 * logo, QR code and feed moves down. Text sits on a grid whose column width is imageableWidth
 * divided by paperWidth; double-size text uses half the columns at twice the height. Every mark
 * drawn is passed to inked, which records the midpoint of each blank strip between marks as a gap
 * or a fallback gap. gaps() and fallbackGaps() return these, and heightUsed() returns the total
 * depth.
 */
package com.dradelor.desktop.printing.assistant.service;

import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.TextSize;
import com.dradelor.receipt.render.QrMatrix;
import com.dradelor.receipt.render.ReceiptLine;
import com.dradelor.receipt.render.RenderTarget;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Draws a receipt into a page described in points. */
public class Graphics2DTarget implements RenderTarget {

    /** Vertical advance of one normal-size line, in points. */
    private static final int LINE_SPACING = 12;

    private static final int BASE_FONT_SIZE = 9;

    private static final String FONT_FAMILY = "Consolas";

    /** PostScript points per printer dot. */
    private static final double POINTS_PER_DOT = 0.35467980295566504;

    private final Graphics2D g2d;
    private final int paperWidth;
    private final double imageableWidth;
    private final double blockWidth;
    private final double charWidth;
    private final BufferedImage logo;
    /**
     * The cursor moves down as content is drawn: after text it is the baseline of the last row,
     * and after a logo or QR code it is that block's bottom.
     */
    private double y = 0;

    /** Positions, in points, of the blank gaps between one patch of ink and the next. */
    private final List<Double> gaps = new ArrayList<>();

    /**
     * Gaps that separate lines meant to read as one block, such as an indented line
     * under the line above it, or the rows of one wrapped line.
     */
    private final List<Double> fallbackGaps = new ArrayList<>();

    /** The lowest ink so far; NaN until the first mark is made. */
    private double lowestInk = Double.NaN;

    /** @param logo the logo image, or null for none. */
    public Graphics2DTarget(Graphics2D g2d, int paperWidth, double imageableWidth, BufferedImage logo) {
        // The logo and QR width limit default to the text width.
        this(g2d, paperWidth, imageableWidth, imageableWidth, logo);
    }

    /**
     * @param imageableWidth the width text is laid out in, one grid character per column.
     * @param blockWidth     the widest a logo or QR code may be drawn.
     */
    public Graphics2DTarget(Graphics2D g2d, int paperWidth, double imageableWidth,
                            double blockWidth, BufferedImage logo) {
        this.g2d = g2d;
        this.paperWidth = paperWidth;
        this.imageableWidth = imageableWidth;
        this.blockWidth = blockWidth;
        // Example: an imageableWidth of 226 points over 48 columns gives about 4.71 points per
        // column.
        this.charWidth = imageableWidth / paperWidth;
        this.logo = logo;
        // The target starts with the base font, so metrics read before any line match plain text.
        this.g2d.setFont(new Font(FONT_FAMILY, Font.PLAIN, BASE_FONT_SIZE));
    }

    /** The width of {@code columns} grid characters, measured from the real font. */
    public static double gridWidth(Graphics2D g2d, int columns) {
        return gridWidth(g2d.getFontRenderContext(), columns);
    }

    /**
     * The width of {@code columns} grid characters for an arbitrary context, so the
     * grid can be sized before a page exists.
     */
    public static double gridWidth(FontRenderContext context, int columns) {
        Font font = new Font(FONT_FAMILY, Font.PLAIN, BASE_FONT_SIZE);
        // This measures the glyph "0" at the base font and multiplies by columns, so the result
        // depends on that font's metrics in the given context.
        return columns * font.getStringBounds("0", context).getWidth();
    }

    @Override
    public int width() { return paperWidth; }

    @Override
    public void line(ReceiptLine line) {
        boolean wide = line.size == TextSize.DOUBLE;
        g2d.setFont(new Font(FONT_FAMILY, line.bold ? Font.BOLD : Font.PLAIN, wide ? 18 : BASE_FONT_SIZE));
        // Double-size text gets 18-point type, 24 points of advance and half the columns; with
        // paperWidth 48, a wide line wraps at 24 characters.
        int lineHeight = wide ? LINE_SPACING * 2 : LINE_SPACING;
        int columns = wide ? paperWidth / 2 : paperWidth;

        FontMetrics fm = g2d.getFontMetrics();
        // The first row counts as belonging to the line above only for a left-aligned line that
        // starts with a space; every later row of a wrapped line does, through the reset below.
        boolean fallback = line.align == Align.LEFT && line.text.startsWith(" ");
        for (String slice : split(sanitise(line.text), columns)) {
            // y moves before drawing because drawString places text by its baseline; a
            // 100-character normal line at 48 columns draws rows at y+12, y+24 and y+36.
            y += lineHeight;
            g2d.drawString(slice, (float) xFor(slice, line.align, line.size), (float) y);
            // Blank rows leave no ink, so their strip becomes part of the next gap.
            if (!slice.isBlank()) {
                inked(y - fm.getAscent(), y + fm.getDescent(), fallback);
            }
            fallback = true;
        }
        // Restoring the base font keeps a bold or wide line's font from carrying into later
        // drawing.
        g2d.setFont(new Font(FONT_FAMILY, Font.PLAIN, BASE_FONT_SIZE));
    }

    /**
     * The x position of text drawn at this size, within the imageable area. Double-size
     * text takes two columns per character; the result is clamped at zero.
     */
    double xFor(String text, Align align, TextSize size) {
        // Example: five normal characters at 4.71 points are 23.5 points wide; centred in 226
        // points they start at x 101.2. Text wider than the area starts at 0.
        double charW = (size == TextSize.DOUBLE) ? charWidth * 2 : charWidth;
        double lineWidth = text.length() * charW;
        if (align == Align.CENTER) {
            return Math.max(0, (imageableWidth - lineWidth) / 2);
        }
        if (align == Align.RIGHT) {
            return Math.max(0, imageableWidth - lineWidth);
        }
        return 0;
    }

    @Override
    public void logo(int widthPx, Align align) {
        if (logo == null || widthPx <= 0) return;

        // The aspect ratio is kept: a 400 by 200 logo asked at 300 with a block width of 200 is
        // drawn at 200 by 100.
        double targetWidth = Math.min(widthPx, blockWidth);
        double targetHeight = logo.getHeight() * (targetWidth / logo.getWidth());

        double x = 0;
        if (align == Align.CENTER) {
            x = (imageableWidth - targetWidth) / 2;
        } else if (align == Align.RIGHT) {
            x = imageableWidth - targetWidth;
        }

        // Whole points, so the recorded ink matches where the image is drawn.
        int top = (int) Math.round(y);
        int bottom = top + (int) Math.round(targetHeight);
        g2d.drawImage(logo, (int) Math.round(x), top,
                (int) Math.round(targetWidth), (int) Math.round(targetHeight), null);
        inked(top, bottom, false);
        // y advances by the unrounded height, so the cursor can differ from the recorded ink
        // bottom by up to half a point.
        y += targetHeight;
    }

    @Override
    public void qr(QrMatrix matrix, int targetWidthPx, Align align) {
        if (matrix == null || targetWidthPx <= 0) return;

        // Size the code in printer dots, through the matrix's own scale.
        int dots = (int) Math.min(targetWidthPx, Math.floor(blockWidth / POINTS_PER_DOT));
        double pointsPerModule = matrix.scaleFor(dots) * POINTS_PER_DOT;

        // The quiet zone is four modules on every side, so the side spans the grid plus eight
        // modules.
        double quietZone = 4 * pointsPerModule;
        double side = matrix.size() * pointsPerModule + 2 * quietZone;
        double x = 0;
        if (align == Align.CENTER) {
            x = (imageableWidth - side) / 2;
        } else if (align == Align.RIGHT) {
            x = imageableWidth - side;
        }

        // Crisp modules: anti-aliasing would blur the module edges.
        Object hint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        for (int my = 0; my < matrix.size(); my++) {
            for (int mx = 0; mx < matrix.size(); mx++) {
                if (matrix.isDark(mx, my)) {
                    g2d.fill(new Rectangle2D.Double(
                            x + quietZone + mx * pointsPerModule,
                            y + quietZone + my * pointsPerModule,
                            pointsPerModule, pointsPerModule));
                }
            }
        }
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);

        // The recorded ink includes the quiet zone.
        inked(y, y + side, false);
        y += side;
    }

    @Override
    public void feed(int lines) {
        if (lines <= 0) return;
        // A feed adds space but no ink, so the next mark records a gap across it.
        y += (double) LINE_SPACING * lines;
    }

    @Override
    public void cut() {
        // No-op for graphics2d
    }

    /** Points advanced so far. */
    public double heightUsed() { return y; }

    /** The gaps themselves, in the order they were found. */
    public List<Double> gaps() {
        // Returning copies means later drawing does not change a list already handed out.
        return List.copyOf(gaps);
    }

    /** The gaps between lines meant to read as one block, in the order they were found. */
    public List<Double> fallbackGaps() {
        return List.copyOf(fallbackGaps);
    }

    private void inked(double top, double bottom, boolean goesWithAbove) {
        // A gap is recorded only when the new mark starts below all earlier ink: with the lowest
        // ink at 14 and a new top at 20, the gap is at 17. Overlapping marks add no gap, and the
        // first mark only sets lowestInk.
        if (!Double.isNaN(lowestInk) && top > lowestInk) {
            // Record the middle of the blank strip, by the kind of gap it is.
            (goesWithAbove ? fallbackGaps : gaps).add((lowestInk + top) / 2);
        }
        lowestInk = Double.isNaN(lowestInk) ? bottom : Math.max(lowestInk, bottom);
    }

    private static String[] split(String text, int columns) {
        // Text that fits, or a column count below 1, comes back as one row; longer text is cut
        // every columns characters, and the last row holds the rest.
        if (columns < 1 || text.length() <= columns) return new String[]{text};
        int rows = (text.length() + columns - 1) / columns;
        String[] out = new String[rows];
        for (int r = 0; r < rows; r++) {
            int start = r * columns;
            out[r] = text.substring(start, Math.min(text.length(), start + columns));
        }
        return out;
    }

    /**
     * Replaces control characters (below 0x20, and 0x7F) with a plain space; other
     * characters are kept.
     */
    static String sanitise(String text) {
        // The builder is created only at the first control character, so text without one is
        // returned as the same String.
        StringBuilder out = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c == 0x7F) {
                if (out == null) out = new StringBuilder(text);
                out.setCharAt(i, ' ');
            }
        }
        return out == null ? text : out.toString();
    }
}
