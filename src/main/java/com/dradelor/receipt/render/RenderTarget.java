package com.dradelor.receipt.render;

import com.dradelor.receipt.model.Align;

/** A surface the layout engine draws a receipt on, top to bottom. */
public interface RenderTarget {

    /** The paper width in normal-size characters. */
    int width();

    void line(ReceiptLine line);

    void logo(int widthPx, Align align);

    void qr(QrMatrix matrix, int targetWidthPx, Align align);

    /** Blank space of this many lines. */
    void feed(int lines);

    void cut();
}
