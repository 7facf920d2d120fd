package com.dradelor.receipt.model;

/** Normal text, or double size: twice as tall and wide, so half the columns. */
public enum TextSize {
    NORMAL, DOUBLE
}
