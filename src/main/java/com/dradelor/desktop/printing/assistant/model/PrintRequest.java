/*
 * Holds a print request that Jackson fills through the setters and the public nested fields, and
 * turns it into the receipt engine's ReceiptData. toReceiptData copies the store, sale and item
 * values into the engine's types and adds a fiscal block only when a verification link is present.
 * paperWidthOrDefault resolves the width for callers apart from that conversion. SaleDto parses
 * the amount a customer owes leniently, so a bad value becomes null and does not fail the whole
 * request.
 */
package com.dradelor.desktop.printing.assistant.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.dradelor.receipt.data.ReceiptData;

import java.util.ArrayList;
import java.util.List;

/**
 * A print request as the POS posts it: printer name, paper width, template, logo and the
 * store, sale and fiscal data. {@link #toReceiptData()} converts it for the receipt engine.
 */
public class PrintRequest {

    /** Paper width in characters used when the request carries none. */
    private static final int DEFAULT_PAPER_WIDTH = 41;

    private String printerName;
    private Integer paperWidth;
    private String template;
    private String logo;
    private StoreDto store;
    private SaleDto sale;
    private FiscalDto zraReceipt;

    /**
     * Store and sale must be set, since a null store, sale or item list throws
     * NullPointerException here. Values are passed by position, so their order must match the
     * ReceiptData constructors.
     */
    public ReceiptData toReceiptData() {
        ReceiptData.Store s = new ReceiptData.Store(
                store.name, store.description, store.address, store.country,
                store.currency, store.tpin, store.website);

        var items = new ArrayList<ReceiptData.Item>();
        // Items keep the order the POS sent, and an empty list gives a sale with no items.
        for (ItemDto i : sale.items) {
            items.add(new ReceiptData.Item(i.name, i.qty, i.price, i.discount, i.total));
        }
        ReceiptData.Sale sl = new ReceiptData.Sale(
                sale.id, sale.createdAt, sale.paymentMethod, sale.amountPaid, sale.madeBy, items,
                sale.customerOwes, sale.customerName);

        return new ReceiptData(s, sl, toFiscal());
    }

    /** Only a non-blank verification link makes a fiscal block. */
    private ReceiptData.Fiscal toFiscal() {
        // A missing fiscal object, a null link or a link of only spaces all give a receipt with no
        // fiscal block.
        if (zraReceipt == null || zraReceipt.link == null || zraReceipt.link.trim().isEmpty()) {
            return null;
        }

        // Only the link is trimmed. The other fiscal fields pass through exactly as sent.
        return new ReceiptData.Fiscal(zraReceipt.link.trim(),
                zraReceipt.fiscalised, zraReceipt.label, zraReceipt.invoiceNo, zraReceipt.sdcId,
                zraReceipt.mrcNo, zraReceipt.vsdcDate, zraReceipt.internalData,
                zraReceipt.signature);
    }

    /**
     * The effective paper width: the POS value when it is positive, the default otherwise.
     */
    public int paperWidthOrDefault() {
        // For example, a width of null, 0 or -5 gives 41, while 58 stays 58.
        return paperWidth != null && paperWidth > 0 ? paperWidth : DEFAULT_PAPER_WIDTH;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public Integer getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(Integer paperWidth) {
        this.paperWidth = paperWidth;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public StoreDto getStore() {
        return store;
    }

    public void setStore(StoreDto store) {
        this.store = store;
    }

    public SaleDto getSale() {
        return sale;
    }

    public void setSale(SaleDto sale) {
        this.sale = sale;
    }

    public FiscalDto getZraReceipt() {
        return zraReceipt;
    }

    public void setZraReceipt(FiscalDto zraReceipt) {
        this.zraReceipt = zraReceipt;
    }

    public static class StoreDto {
        public String name;
        public String description;
        public String address;
        public String country;
        public String currency;
        public String tpin;
        public String website;
    }

    public static class SaleDto {
        public String id;
        public String createdAt;
        public String paymentMethod;
        public String madeBy;
        /**
         * As a primitive, amountPaid reads as 0 when the request leaves it out.
         */
        public double amountPaid;
        /**
         * Starts empty, so a sale posted without an items field still converts.
         */
        public List<ItemDto> items = new ArrayList<>();
        public Double customerOwes;
        public String customerName;

        /**
         * Reads {@code customerOwes} leniently: a number or a numeric string is accepted.
         * Anything else, or a value that is not finite, becomes {@code null} (no debt).
         */
        @JsonSetter("customerOwes")
        public void readCustomerOwes(Object raw) {
            // The @JsonSetter annotation makes Jackson send the customerOwes property here instead
            // of assigning the field, so the raw JSON value arrives untyped.
            this.customerOwes = owes(raw);
        }

        private static Double owes(Object raw) {
            double value;

            // Traced cases: 12.5 gives 12.5, " 7 " gives 7.0, while "abc", "", true or null all
            // give null.
            if (raw instanceof Number n) {
                value = n.doubleValue();
            } else if (raw instanceof String s && !s.isBlank()) {
                try {
                    value = Double.parseDouble(s.trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }

            // Parsing "NaN", "Infinity" or a value too large such as "1e400" succeeds but is not
            // finite, so the result is null.
            return Double.isFinite(value) ? value : null;
        }
    }

    /** Ignores fields it does not know. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FiscalDto {
        public String link;
        public String label;
        public String invoiceNo;
        public String sdcId;
        public String mrcNo;
        public String vsdcDate;
        public String internalData;
        public String signature;
        /**
         * As a primitive, fiscalised reads as false when absent.
         */
        public boolean fiscalised;
    }

    public static class ItemDto {
        public String name;
        public double qty;
        public double price;
        public double discount;
        public double total;
    }
}
