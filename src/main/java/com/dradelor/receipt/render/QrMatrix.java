package com.dradelor.receipt.render;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/** The modules of a QR code, without its quiet zone. */
public final class QrMatrix {

    /** Modules of blank border a reader needs on each side. */
    private static final int QUIET_ZONE = 4;

    private final ByteMatrix modules;

    private QrMatrix(ByteMatrix modules) {
        this.modules = modules;
    }

    /** Encodes the text at error correction level M. */
    public static QrMatrix encode(String text) {
        try {
            return new QrMatrix(Encoder.encode(text, ErrorCorrectionLevel.M).getMatrix());
        } catch (WriterException e) {
            throw new IllegalArgumentException("Cannot encode a QR code: " + e.getMessage(), e);
        }
    }

    /** Modules a side. */
    public int size() {
        return modules.getWidth();
    }

    public boolean isDark(int x, int y) {
        return modules.get(x, y) == 1;
    }

    /** Dots a module may take so the code and its quiet zone fit in {@code dots}; at least 1. */
    public int scaleFor(int dots) {
        return Math.max(1, dots / (size() + 2 * QUIET_ZONE));
    }
}
