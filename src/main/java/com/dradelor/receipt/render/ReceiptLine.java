package com.dradelor.receipt.render;

import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.TextSize;

/** One line of finished text and how it is drawn. */
public class ReceiptLine {

    public final String text;
    public final Align align;
    public final TextSize size;
    public final boolean bold;

    public ReceiptLine(String text, Align align, TextSize size, boolean bold) {
        this.text = text;
        this.align = align;
        this.size = size;
        this.bold = bold;
    }
}
