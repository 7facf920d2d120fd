/*
 * Fills a parsed template with a receipt's data and draws it on a RenderTarget, element by
 * element. Placeholders {store.*}, {sale.*} and {fiscal.*} take the data's values, money with two
 * decimals; a text line with a placeholder that has no value is left out. "left|right" is padded
 * with spaces to the line's columns: the target's width, or half of it for double size.
 */
package com.dradelor.receipt.render;

import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.model.Template;
import com.dradelor.receipt.model.Template.Element;
import com.dradelor.receipt.model.TextSize;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lays a receipt out from its template. */
public final class LayoutEngine {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+\\.\\w+)}");

    private LayoutEngine() {}

    public static void render(Template template, ReceiptData data, RenderTarget target) {
        Map<String, String> values = values(data);
        for (Element e : template.elements()) {
            int columns = e.size() == TextSize.DOUBLE ? target.width() / 2 : target.width();
            switch (e.command()) {
                case TEXT -> {
                    String text = fill(e.text(), values, columns);
                    if (text != null) {
                        line(target, text, e);
                    }
                }
                case LOGO -> target.logo(e.number(), e.align());
                case QR -> {
                    // The QR code carries the fiscal link, so a receipt without fiscal data has none.
                    if (data.fiscal() != null) {
                        target.qr(QrMatrix.encode(data.fiscal().link()), e.number(), e.align());
                    }
                }
                case ITEMS -> items(data.sale().items(), e, columns, target);
                case LINE -> line(target, "-".repeat(columns), e);
                case FEED -> target.feed(e.number());
                case CUT -> target.cut();
            }
        }
    }

    /** Each item: its name, then quantity x price with the total at the right, then any discount. */
    private static void items(List<ReceiptData.Item> items, Element e, int columns, RenderTarget target) {
        for (ReceiptData.Item item : items) {
            line(target, item.name() == null ? "" : item.name(), e);
            String quantity = BigDecimal.valueOf(item.qty()).stripTrailingZeros().toPlainString();
            line(target, pad("  " + quantity + " x " + money(item.price()), money(item.total()), columns), e);
            if (item.discount() != 0) {
                line(target, pad("  Discount", money(item.discount()), columns), e);
            }
        }
    }

    private static void line(RenderTarget target, String text, Element e) {
        target.line(new ReceiptLine(text, e.align(), e.size(), e.bold()));
    }

    /** The filled line, or null when a placeholder in it has no value. */
    private static String fill(String text, Map<String, String> values, int columns) {
        int bar = text.indexOf('|');
        if (bar < 0) {
            return substitute(text, values);
        }
        String left = substitute(text.substring(0, bar), values);
        String right = substitute(text.substring(bar + 1), values);
        return left == null || right == null ? null : pad(left, right, columns);
    }

    private static String substitute(String text, Map<String, String> values) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = values.get(m.group(1));
            if (value == null || value.isBlank()) {
                return null;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Left and right text with at least one space between, filling the columns when they fit. */
    private static String pad(String left, String right, int columns) {
        return left + " ".repeat(Math.max(1, columns - left.length() - right.length())) + right;
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private static Map<String, String> values(ReceiptData data) {
        Map<String, String> values = new HashMap<>();
        ReceiptData.Store store = data.store();
        values.put("store.name", store.name());
        values.put("store.description", store.description());
        values.put("store.address", store.address());
        values.put("store.country", store.country());
        values.put("store.currency", store.currency());
        values.put("store.tpin", store.tpin());
        values.put("store.website", store.website());
        ReceiptData.Sale sale = data.sale();
        values.put("sale.id", sale.id());
        values.put("sale.createdAt", sale.createdAt());
        values.put("sale.paymentMethod", sale.paymentMethod());
        values.put("sale.amountPaid", money(sale.amountPaid()));
        values.put("sale.madeBy", sale.madeBy());
        values.put("sale.customerOwes", sale.customerOwes() == null ? null : money(sale.customerOwes()));
        values.put("sale.customerName", sale.customerName());
        ReceiptData.Fiscal fiscal = data.fiscal();
        if (fiscal != null) {
            values.put("fiscal.link", fiscal.link());
            values.put("fiscal.fiscalised", String.valueOf(fiscal.fiscalised()));
            values.put("fiscal.label", fiscal.label());
            values.put("fiscal.invoiceNo", fiscal.invoiceNo());
            values.put("fiscal.sdcId", fiscal.sdcId());
            values.put("fiscal.mrcNo", fiscal.mrcNo());
            values.put("fiscal.vsdcDate", fiscal.vsdcDate());
            values.put("fiscal.internalData", fiscal.internalData());
            values.put("fiscal.signature", fiscal.signature());
        }
        return values;
    }
}
