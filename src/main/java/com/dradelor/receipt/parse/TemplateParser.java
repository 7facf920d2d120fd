/*
 * Reads the line-oriented template format. Each line may start with the tags [center], [right],
 * [bold] and [double], in any order; what follows is either a command alone ([logo N], [qr N],
 * [items], [line], [feed N], [cut]) or text, placeholders and all.
 */
package com.dradelor.receipt.parse;

import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.Template;
import com.dradelor.receipt.model.Template.Command;
import com.dradelor.receipt.model.Template.Element;
import com.dradelor.receipt.model.TextSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns template text into a {@link Template}. */
public final class TemplateParser {

    private static final Pattern TAG = Pattern.compile("^\\[(center|right|bold|double)]");

    private static final Pattern COMMAND =
            Pattern.compile("\\[(logo|qr|feed) (\\d{1,9})]|\\[(items|line|cut)]");

    private TemplateParser() {}

    public static Template parse(String template) {
        List<Element> elements = new ArrayList<>();
        for (String line : template.split("\\r?\\n")) {
            Align align = Align.LEFT;
            TextSize size = TextSize.NORMAL;
            boolean bold = false;
            Matcher tag;
            while ((tag = TAG.matcher(line)).find()) {
                switch (tag.group(1)) {
                    case "center" -> align = Align.CENTER;
                    case "right" -> align = Align.RIGHT;
                    case "bold" -> bold = true;
                    default -> size = TextSize.DOUBLE;
                }
                line = line.substring(tag.end());
            }
            Matcher command = COMMAND.matcher(line.trim());
            if (!command.matches()) {
                elements.add(new Element(Command.TEXT, line, align, size, bold, 0));
            } else {
                // A command with a number matches the first alternative, one without the second.
                boolean numbered = command.group(1) != null;
                String name = numbered ? command.group(1) : command.group(3);
                elements.add(new Element(Command.valueOf(name.toUpperCase(Locale.ROOT)), null, align,
                        size, bold, numbered ? Integer.parseInt(command.group(2)) : 0));
            }
        }
        return new Template(List.copyOf(elements));
    }
}
