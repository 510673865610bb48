/*
 * Holds one manifest text in up to three forms and picks one when resolve runs. An expression wins
 * outright; otherwise a format, fixed or itself evaluated, is filled from the parameter
 * expressions; otherwise the plain text is returned. The constructor parses the parameters and ORs
 * the flags of every expression into one value, which getFlags and whereType both return.
 * fromElement reads the five attribute names it is given, parse passes the Text element's names,
 * and the remaining get/resolve/build methods all return resolve.
 */
package com.heytap.widgetengine.util;

import android.text.TextUtils;

import com.heytap.widgetengine.ScreenElementRoot;

import expression.BaseExpression;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import widget.fullscreen.Variables;

/**
 * A text of a widget manifest given one of three ways: an expression (…Exp), a format with its
 * parameters (…Format, …Paras, comma separated expressions; the format itself may be an expression,
 * …FormatExp), or plain text. Used for texts, image sources and binder where clauses.
 */
public class SizeSpec {
    private final String text;
    private final String format;
    private final BaseExpression expression;
    private final BaseExpression formatExpression;
    private final List<BaseExpression> parameters = new ArrayList<>();
    private int flags;

    public SizeSpec(String text, String format, String paras, BaseExpression expression,
                    BaseExpression formatExpression, ScreenElementRoot root) {
        // A null text or format becomes empty, so the plain-text path returns "" and not null.
        this.text = text == null ? "" : text;
        this.format = format == null ? "" : format;
        this.expression = expression;
        this.formatExpression = formatExpression;
        if (expression != null) {
            flags |= expression.getFlags();
        }
        if (formatExpression != null) {
            flags |= formatExpression.getFlags();
        }
        if (!TextUtils.isEmpty(paras)) {
            // The list is split on each comma and each part is trimmed. A part that parses to null
            // is dropped, so later parameters move up one place in the format.
            for (String para : paras.split(",")) {
                BaseExpression parameter = BaseExpression.parse(para.trim(), root);
                if (parameter != null) {
                    parameters.add(parameter);
                    flags |= parameter.getFlags();
                }
            }
        }
    }

    public static SizeSpec fromElement(Element element, String textAttr, String formatAttr, String parasAttr,
                                       String expAttr, String formatExpAttr, ScreenElementRoot root) {
        return new SizeSpec(element.getAttribute(textAttr), element.getAttribute(formatAttr),
                element.getAttribute(parasAttr), BaseExpression.parse(element.getAttribute(expAttr), root),
                BaseExpression.parse(element.getAttribute(formatExpAttr), root), root);
    }

    public static SizeSpec parseSource(Element element, String textAttr, String formatAttr, String parasAttr,
                                       String expAttr, String formatExpAttr, ScreenElementRoot root) {
        return fromElement(element, textAttr, formatAttr, parasAttr, expAttr, formatExpAttr, root);
    }

    /** The text of a Text element: text, format, paras, textExp, formatExp. */
    public static SizeSpec parse(Element element, ScreenElementRoot root, Object debugInfo) {
        return fromElement(element, "text", "format", "paras", "textExp", "formatExp", root);
    }

    public static SizeSpec create(Element element, ScreenElementRoot root, StringBuilder debugInfo) {
        return parse(element, root, debugInfo);
    }

    /** FEATURE_* bits of the expressions it reads. */
    public int getFlags() {
        return flags;
    }

    public int whereType() {
        return flags;
    }

    public String resolve(Variables vars) {
        if (expression != null) {
            return expression.evaluateString(vars);
        }
        // A format expression replaces the fixed format even when it evaluates to empty, and then
        // the plain text is returned.
        String pattern = formatExpression != null ? formatExpression.evaluateString(vars) : format;
        if (TextUtils.isEmpty(pattern)) {
            return text;
        }
        Object[] values = new Object[parameters.size()];
        for (int i = 0; i < values.length; i++) {
            BaseExpression parameter = parameters.get(i);
            String asText = parameter.evaluateString(vars);
            double number = parameter.evaluateNumber(vars);
            // A parameter counts as numeric when its text starts with a digit or a minus sign.
            // Whole numbers are passed as long so %d works; others are passed as double. Example:
            // 3.0 with text "3" becomes 3L, 2.5 stays 2.5, and "abc" stays a String.
            boolean numeric = asText != null && !asText.isEmpty() && (Character.isDigit(asText.charAt(0)) || asText.charAt(0) == '-');
            values[i] = !numeric ? asText : number == Math.rint(number) ? (Object) (long) number : (Object) number;
        }
        try {
            // Locale.US keeps the decimal point and digits the same whatever the device locale.
            return String.format(Locale.US, pattern, values);
        } catch (IllegalFormatException e) {
            WeLog.warn("SizeSpec", "format " + pattern + " e=" + e.getMessage());
            return pattern;
        }
    }

    public String getValue(Variables vars) {
        return resolve(vars);
    }

    public String getText(Variables vars) {
        return resolve(vars);
    }

    public String resolveText(Variables vars) {
        return resolve(vars);
    }

    public String resolveWhere(Variables vars) {
        return resolve(vars);
    }

    public String buildWhere(Variables vars) {
        return resolve(vars);
    }
}
