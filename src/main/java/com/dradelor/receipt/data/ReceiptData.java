package com.dradelor.receipt.data;

import java.util.List;

/** The values a receipt template is filled with: the store, the sale and, when fiscalised, its fiscal block. */
public record ReceiptData(Store store, Sale sale, Fiscal fiscal) {

    public record Store(String name, String description, String address, String country,
                        String currency, String tpin, String website) {}

    /** {@code customerOwes} is null when the customer owes nothing. */
    public record Sale(String id, String createdAt, String paymentMethod, double amountPaid,
                       String madeBy, List<Item> items, Double customerOwes, String customerName) {}

    public record Item(String name, double qty, double price, double discount, double total) {}

    /** {@code link} is the verification address the receipt's QR code carries. */
    public record Fiscal(String link, boolean fiscalised, String label, String invoiceNo,
                         String sdcId, String mrcNo, String vsdcDate, String internalData,
                         String signature) {}
}
