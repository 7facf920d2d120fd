/*
 * Checks the receipt template pipeline end to end: TemplateParser turns template text into
 * elements, LayoutEngine lays them out with fixed sample data, and a Recorder target turns each
 * output call into a string that the assertions compare. The first test inspects parsed elements
 * directly; the others compare the recorded calls, and the last also checks QrMatrix sizing.
 */
package com.dradelor.receipt;

import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.Template.Command;
import com.dradelor.receipt.model.Template.Element;
import com.dradelor.receipt.model.TextSize;
import com.dradelor.receipt.parse.TemplateParser;
import com.dradelor.receipt.render.LayoutEngine;
import com.dradelor.receipt.render.QrMatrix;
import com.dradelor.receipt.render.ReceiptLine;
import com.dradelor.receipt.render.RenderTarget;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The template format's rules, parsed and laid out on a target that writes down each call. */
class LayoutEngineTest {

    /** A 20-column target that records every call as a line of text. */
    private static final class Recorder implements RenderTarget {
        /**
         * Calls are appended in order, and each render makes a fresh Recorder, so the list holds
         * exactly one template's output.
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Twenty columns sets the padding seen in the expectations, e.g. "Paid" (4) plus 11 spaces
         * plus "57.50" (5) makes 20.
         */
        @Override public int width() { return 20; }
        @Override public void line(ReceiptLine l) {
            // Text is bracketed so that leading and trailing padding spaces show in the expected
            // strings.
            calls.add(l.align + " " + l.size + (l.bold ? " bold" : "") + " [" + l.text + "]");
        }
        @Override public void logo(int widthPx, Align align) { calls.add("logo " + widthPx + " " + align); }
        /**
         * Only width and alignment are recorded, not the matrix content.
         */
        @Override public void qr(QrMatrix m, int widthPx, Align align) { calls.add("qr " + widthPx + " " + align); }
        @Override public void feed(int lines) { calls.add("feed " + lines); }
        @Override public void cut() { calls.add("cut"); }
    }

    /**
     * The data is fixed: the store has null and empty fields, and the sale has two items, where
     * only the second carries a 2.5 discount.
     */
    private static List<String> render(String template, ReceiptData.Fiscal fiscal) {
        ReceiptData data = new ReceiptData(
                new ReceiptData.Store("Shop", null, "1 Main Rd", null, "ZMW", null, ""),
                new ReceiptData.Sale("S1", null, "Cash", 57.5, null, List.of(
                        new ReceiptData.Item("Bread", 2, 12.5, 0, 25),
                        new ReceiptData.Item("Milk", 1.5, 20, 2.5, 27.5)), null, null),
                fiscal);
        Recorder target = new Recorder();
        LayoutEngine.render(TemplateParser.parse(template), data, target);
        return target.calls;
    }

    @Test
    void tagsSetTheStyleAndCommandsStandAlone() {
        List<Element> elements = TemplateParser.parse(
                "[bold][center]Hi\r\n[right][logo 120]\n[feed 3]\n[feed x]\n[cut] now\n[left]").elements();
        // The CRLF ending leaves "Hi" without a carriage return, and both leading tags style that
        // same line.
        assertEquals(new Element(Command.TEXT, "Hi", Align.CENTER, TextSize.NORMAL, true, 0), elements.get(0));
        // Bold is false here, so the style set on one line does not carry to the next.
        assertEquals(new Element(Command.LOGO, null, Align.RIGHT, TextSize.NORMAL, false, 120), elements.get(1));
        assertEquals(Command.FEED, elements.get(2).command());
        assertEquals(3, elements.get(2).number());
        // A malformed command, a command with text beside it and an unknown tag stay text.
        assertEquals(List.of("[feed x]", "[cut] now", "[left]"),
                elements.subList(3, 6).stream().map(Element::text).toList());
    }

    @Test
    void placeholdersFillOrDropTheLineAndBarsPad() {
        // Lines whose placeholders have no value are dropped whole, so seven template lines give
        // three outputs; with double size the bar pads to 10 characters, half of 20.
        assertEquals(List.of(
                "LEFT NORMAL [Shop, 1 Main Rd]",
                "LEFT NORMAL [Paid           57.50]",
                "LEFT DOUBLE [Paid   ZMW]"),
                render("{store.name}, {store.address}\n{store.tpin} missing\nWeb {store.website}\n"
                        + "Paid|{sale.amountPaid}\n[double]Paid|{store.currency}\n{sale.customerOwes}\n"
                        + "{fiscal.invoiceNo}", null));
    }

    @Test
    void itemsShowQuantityPriceTotalAndAnyDiscount() {
        // Quantities print without needless decimals (2, 1.5), a discount row appears only for a
        // nonzero discount, and the line fills all 20 columns.
        assertEquals(List.of(
                "LEFT NORMAL [Bread]",
                "LEFT NORMAL [  2 x 12.50    25.00]",
                "LEFT NORMAL [Milk]",
                "LEFT NORMAL [  1.5 x 20.00  27.50]",
                "LEFT NORMAL [  Discount      2.50]",
                "LEFT NORMAL [--------------------]"),
                render("[items]\n[line]", null));
    }

    @Test
    void theQrCodeNeedsFiscalData() {
        ReceiptData.Fiscal fiscal = new ReceiptData.Fiscal("https://verify.invalid/1", true,
                null, "INV-1", null, null, null, null, null);
        // Without fiscal data the QR command produces no output.
        assertEquals(List.of("cut"), render("[center][qr 200]\n[cut]", null));
        assertEquals(List.of("qr 200 CENTER", "CENTER NORMAL [INV-1]"),
                render("[center][qr 200]\n[center]{fiscal.invoiceNo}", fiscal));

        // A version 2 code (25 modules) plus its quiet zone is 33 modules across.
        QrMatrix matrix = QrMatrix.encode("https://verify.invalid/1");
        assertEquals(25, matrix.size());
        // 100 pixels over 33 modules floors to 3; 10 over 33 would floor to 0, yet the scale is 1.
        assertEquals(3, matrix.scaleFor(100));
        assertEquals(1, matrix.scaleFor(10));
    }
}
