package com.dradelor.desktop.printing.assistant.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dradelor.receipt.data.ReceiptData;

import java.util.ArrayList;
import java.util.List;

/**
 * One thermal-print job: the paper/template, an optional logo, and the final
 * receipt data in plain JSON.
 *
 * {@code paperWidth}, {@code logo} and {@code zraReceipt} are optional; the rest
 * are expected on every request.
 */
public class PrintRequest {

    /** ZRA fallback width (~41 chars) used when {@code paperWidth} is absent. */
    private static final int DEFAULT_PAPER_WIDTH = 41;

    private String printerName;
    private Integer paperWidth;
    private String template;
    private String logo;            // base64 image (optional)
    private StoreDto store;
    private SaleDto sale;
    private FiscalDto zraReceipt;   // optional fiscal block

    public static class StoreDto {
        public String name, description, address, country, currency, tpin, website;
    }

    public static class SaleDto {
        public String id, createdAt, paymentMethod, madeBy;
        public double amountPaid;
        /**
         * Starts as an empty list, so a sale sent without items still iterates safely.
         */
        public List<ItemDto> items = new ArrayList<>();
    }

    /** Optional ZRA invoice metadata; unknown fields are ignored. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FiscalDto {
        /**
         * Fields absent from the JSON stay null, and fiscalised defaults to false.
         */
        public String link, label, invoiceNo, sdcId, mrcNo, vsdcDate, internalData, signature;
        public boolean fiscalised;
    }

    public static class ItemDto {
        public String name;
        public double qty, price, discount, total;
    }

    /** Build the receipt-core model to render. */
    public ReceiptData toReceiptData() {
        // Store and sale are dereferenced without checks, so a request missing either throws
        // NullPointerException here.
        ReceiptData.Store s = new ReceiptData.Store(store.name, store.description, store.address,
                store.country, store.currency, store.tpin, store.website);

        List<ReceiptData.Item> items = new ArrayList<>();
        // Items are copied in request order; an empty list yields a sale with no lines.
        for (ItemDto i : sale.items) {
            items.add(new ReceiptData.Item(i.name, i.qty, i.price, i.discount, i.total));
        }
        ReceiptData.Sale sl = new ReceiptData.Sale(sale.id, sale.createdAt, sale.paymentMethod,
                sale.amountPaid, sale.madeBy, items);

        return new ReceiptData(s, sl, toFiscal());
    }

    /** The ZRA invoice metadata, or null when the request has no fiscal block with a link. */
    private ReceiptData.Fiscal toFiscal() {
        // A blank or whitespace-only link counts as absent, so the receipt gets no fiscal block
        // even if fiscalised or other fields are set.
        if (zraReceipt == null || zraReceipt.link == null || zraReceipt.link.trim().isEmpty()) {
            return null;
        }
        // The link is trimmed here while the other fiscal fields pass through unchanged.
        return new ReceiptData.Fiscal(zraReceipt.link.trim(), zraReceipt.fiscalised,
                zraReceipt.label, zraReceipt.invoiceNo, zraReceipt.sdcId, zraReceipt.mrcNo,
                zraReceipt.vsdcDate, zraReceipt.internalData, zraReceipt.signature);
    }

    /** The paper width to lay out to, or the ZRA default when absent/invalid. */
    public int paperWidthOrDefault() {
        // A null, zero or negative width falls back to 41, so a request with paperWidth -5 lays
        // out at 41 columns rather than failing.
        return paperWidth != null && paperWidth > 0 ? paperWidth : DEFAULT_PAPER_WIDTH;
    }

    public String getPrinterName() { return printerName; }
    public void setPrinterName(String printerName) { this.printerName = printerName; }
    public Integer getPaperWidth() { return paperWidth; }
    public void setPaperWidth(Integer paperWidth) { this.paperWidth = paperWidth; }
    public String getTemplate() { return template; }
    public void setTemplate(String template) { this.template = template; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public StoreDto getStore() { return store; }
    public void setStore(StoreDto store) { this.store = store; }
    public SaleDto getSale() { return sale; }
    public void setSale(SaleDto sale) { this.sale = sale; }
    public FiscalDto getZraReceipt() { return zraReceipt; }
    public void setZraReceipt(FiscalDto zraReceipt) { this.zraReceipt = zraReceipt; }
}
