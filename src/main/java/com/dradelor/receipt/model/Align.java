package com.dradelor.receipt.model;

/** Where a line, logo or QR code sits across the paper. */
public enum Align {
    LEFT, CENTER, RIGHT
}
