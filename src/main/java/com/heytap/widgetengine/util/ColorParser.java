/*
 * Turns a colour attribute into either a fixed int or a parsed expression, decided once by parse,
 * and gives the colour for a set of variables through resolve. fromElement reads the color
 * attribute. getFlags passes on the expression's flags, and 0 for a literal or empty colour.
 */
package com.heytap.widgetengine.util;

import android.graphics.Color;
import android.text.TextUtils;

import com.heytap.widgetengine.ScreenElementRoot;

import expression.BaseExpression;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

import widget.fullscreen.Variables;

/**
 * A colour of a widget manifest: a literal (#RRGGBB, #AARRGGBB, a colour name) or an expression
 * that gives a colour text or an ARGB number.
 */
public class ColorParser {
    /**
     * Six hex digits with an optional pair of two more; the whole trimmed text must match.
     */
    private static final Pattern LITERAL = Pattern.compile("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?");

    private final Integer literal;
    private final BaseExpression expression;

    private ColorParser(Integer literal, BaseExpression expression) {
        this.literal = literal;
        this.expression = expression;
    }

    public static ColorParser parse(String text, ScreenElementRoot root) {
        if (TextUtils.isEmpty(text)) {
            // An empty attribute gives neither a literal nor an expression, so resolve returns
            // null.
            return new ColorParser(null, null);
        }
        String value = text.trim();
        if (LITERAL.matcher(value).matches()) {
            return new ColorParser(toColor(value), null);
        }
        // Anything Color.parseColor accepts, such as a colour name, also becomes a literal; only
        // text it rejects is parsed as an expression.
        Integer named = toColor(value);
        return named != null ? new ColorParser(named, null) : new ColorParser(null, BaseExpression.parse(value, root));
    }

    public static ColorParser parse(Element element, ScreenElementRoot root) {
        return fromElement(element, root);
    }

    public static ColorParser fromElement(Element element, ScreenElementRoot root) {
        return parse(element.getAttribute("color"), root);
    }

    private static Integer toColor(String text) {
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getFlags() {
        return expression == null ? 0 : expression.getFlags();
    }

    /** The colour now, or null when none is set or the expression gives none. */
    public Integer resolve(Variables vars) {
        if (literal != null || expression == null) {
            return literal;
        }
        String text = expression.evaluateString(vars);
        // Text starting with # or a letter is read as colour text and gives null if it can't be
        // parsed; otherwise the number is used as the ARGB value.
        if (text != null && !text.isEmpty() && (text.startsWith("#") || Character.isLetter(text.charAt(0)))) {
            return toColor(text);
        }
        // Going through long keeps only the low 32 bits, so 4294901760 becomes the int with bits
        // 0xFFFF0000 instead of being clamped to Integer.MAX_VALUE.
        return (int) (long) expression.evaluateNumber(vars);
    }

    public Integer getColor(Variables vars) {
        return resolve(vars);
    }
}
