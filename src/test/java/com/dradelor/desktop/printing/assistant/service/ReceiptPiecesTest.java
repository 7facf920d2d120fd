package com.dradelor.desktop.printing.assistant.service;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** How a measured receipt is cut into pages. */
class ReceiptPiecesTest {

    private static List<ReceiptPieces.Piece> split(double height, List<Double> gaps, List<Double> fallback,
                                                   double maxTotal) {
        return ReceiptPieces.split(height, gaps, fallback, 600, maxTotal);
    }

    @Test
    void piecesEndAtAGapNearTheEqualPortion() {
        // 1000 in two pieces aims at 500; the band gap at 480 is in the window, 900 is not.
        assertEquals(List.of(new ReceiptPieces.Piece(0, 480), new ReceiptPieces.Piece(480, 1000)),
                split(1000, List.of(480.0, 900.0), List.of(), 5000));
    }

    @Test
    void fallbackGapsAndThenThePageWallAreUsedWhenNoBandGapFits() {
        // No band gap near 500, so the fallback at 300 is taken; 700 is still too tall, cut at 900.
        assertEquals(List.of(new ReceiptPieces.Piece(0, 300), new ReceiptPieces.Piece(300, 900),
                        new ReceiptPieces.Piece(900, 1000)),
                split(1000, List.of(900.0), List.of(300.0), 5000));
        assertEquals(List.of(new ReceiptPieces.Piece(0, 600), new ReceiptPieces.Piece(600, 1000)),
                split(1000, List.of(), List.of(), 5000));
        assertThrows(IllegalArgumentException.class,
                () -> ReceiptPieces.split(1000, List.of(), List.of(), 0, 5000));
    }

    @Test
    void anOverlongReceiptEndsAtTheLastGapBeforeTheLimit() {
        assertEquals(List.of(new ReceiptPieces.Piece(0, 500), new ReceiptPieces.Piece(500, 1000)),
                split(3000, List.of(500.0, 1000.0, 1300.0), List.of(), 1200));
        assertEquals(new ReceiptPieces.Piece(0, 400), split(3000, List.of(), List.of(), 400).get(0));
    }
}
