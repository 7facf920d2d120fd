/*
 * Turns a measured height and two lists of candidate cut heights into touching pieces that run
 * from 0 to the end. Each piece is at most maxPiece tall, and there is always at least one. The
 * loop advances top on every pass, taking its cut from a gap or from the page wall. gapNearest
 * picks a cut within a range, and lastGapAtOrBefore picks the end of an overlong receipt.
 */
package com.dradelor.desktop.printing.assistant.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a measured receipt into pieces ("pages") that fit the printable
 * area — a pure computation that never touches a printer or a graphics
 * device, so the cutting rules live apart from the drawing.
 *
 * The rules, in order of preference:
 *  1. A piece ends at a preferred gap near the equal portion of what is left.
 *  2. When no preferred gap lands in that window, any gap (preferred or
 *     fallback) within the reachable range is used.
 *  3. When no gap can be reached at all, the piece is cut raw at its full
 *     height.
 *  4. A receipt that pushes past {@code maxTotal} is cut short at the last
 *     gap at or before the limit, or at the limit itself when there is none.
 * The last piece always runs to the end of the receipt.
 */
final class ReceiptPieces {

    /** One printable piece of the receipt, from its top to its bottom. */
    record Piece(double top, double bottom) {
        double height() {
            return bottom - top;
        }
    }

    /**
     * Only static helpers are offered, so instances are not allowed.
     */
    private ReceiptPieces() {}

    /**
     * Splits {@code totalHeight} px of measured content into pieces of at most
     * {@code maxPiece} px. {@code bandGaps} are the preferred cut heights;
     * {@code fallbackGaps} are used together with them only when no band gap
     * fits the equal-portions window. When no gap can be reached, the piece is
     * cut at the page wall. A receipt past {@code maxTotal} is cut at the last
     * gap at or before it, or at the limit itself when no gap fits. The last
     * piece always runs to the end.
     */
    static List<Piece> split(double totalHeight, List<Double> bandGaps,
                             List<Double> fallbackGaps, double maxPiece, double maxTotal) {
        // The negated comparison also rejects NaN; a zero or negative page height would never
        // advance top.
        if (!(maxPiece > 0)) {
            throw new IllegalArgumentException("A page must hold some of the receipt: " + maxPiece);
        }
        double end = totalHeight;
        if (end > maxTotal) {
            System.out.println("This receipt is longer than a receipt can be; its end is cut off.");
            // Example: height 3000, maxTotal 2500, gaps 1200, 2400 and 2600: end becomes 2400.
            end = lastGapAtOrBefore(all(bandGaps, fallbackGaps), maxTotal);
        }

        List<Piece> pieces = new ArrayList<>();
        double top = 0;
        while (end - top > maxPiece) {
            // Plain arithmetic: cut the receipt into equal portions — 540 mm
            // into two pieces makes two crops of ~270 mm, not 270 + leftovers.
            int pieceCount = (int) Math.ceil((end - top) / maxPiece);
            double equalBottom = top + (end - top) / pieceCount;
            double latestBottom = Math.min(top + maxPiece, end);
            // Prefer a cut near the equal portion (±25% of the page).
            double window = maxPiece / 4;
            double bottom = gapNearest(bandGaps, Math.max(top, equalBottom - window),
                    Math.min(latestBottom, equalBottom + window), equalBottom);
            // NaN is the "no gap found" result from gapNearest.
            if (Double.isNaN(bottom)) {
                // The window comes up empty: widen to the whole stretch this
                // piece can reach and accept any gap there, picked by closeness
                // to the equal portion.
                bottom = gapNearest(all(bandGaps, fallbackGaps), top, latestBottom, equalBottom);
            }
            if (Double.isNaN(bottom)) {
                // No gap inside reach: cut at the page wall.
                bottom = top + maxPiece;
            }
            pieces.add(new Piece(top, bottom));
            // bottom is always greater than top, since gaps must lie strictly above top and the
            // wall cut adds maxPiece > 0, so the loop ends.
            top = bottom;
        }
        // The loop has left at most maxPiece, so the final piece fits without another cut.
        pieces.add(new Piece(top, end));
        return pieces;
    }

    private static List<Double> all(List<Double> bandGaps, List<Double> fallbackGaps) {
        // A new list is built, so the caller's lists are never changed; duplicate gaps do no harm.
        List<Double> all = new ArrayList<>(bandGaps);
        all.addAll(fallbackGaps);
        return all;
    }

    /** The gap with {@code from < gap <= to} closest to {@code wanted}, or NaN when none. */
    private static double gapNearest(List<Double> gaps, double from, double to, double wanted) {
        double best = Double.NaN;
        for (double gap : gaps) {
            // The strict lower bound rules out a gap equal to top, which would make a zero-height
            // piece.
            if (gap <= from || gap > to) {
                continue;
            }
            // Because the comparison is strict, ties keep the gap listed first, and band gaps come
            // before fallback gaps.
            if (Double.isNaN(best) || Math.abs(gap - wanted) < Math.abs(best - wanted)) {
                best = gap;
            }
        }
        return best;
    }

    /** The largest gap in {@code (0, limit]} — the cut to apply on an overlong receipt. */
    private static double lastGapAtOrBefore(List<Double> gaps, double limit) {
        double best = Double.NaN;
        for (double gap : gaps) {
            if (gap > 0 && gap <= limit && (Double.isNaN(best) || gap > best)) {
                best = gap;
            }
        }
        // With no positive gap at or below the limit, the receipt is cut raw at the limit.
        return Double.isNaN(best) ? limit : best;
    }
}
