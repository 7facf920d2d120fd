package com.dradelor.receipt.model;

import java.util.List;

/** A parsed receipt template: one element per template line, in order. */
public record Template(List<Element> elements) {

    /** What a template line asks for. */
    public enum Command {
        TEXT, LOGO, QR, ITEMS, LINE, FEED, CUT
    }

    /**
     * One template line: its command, the style its leading tags set, the text of a TEXT line
     * (placeholders still in it) and the number of a logo, qr or feed command.
     */
    public record Element(Command command, String text, Align align, TextSize size,
                          boolean bold, int number) {}
}
