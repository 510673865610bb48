package expression;

import android.text.TextUtils;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.WeLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import widget.fullscreen.Variables;

/**
 * An expression of a widget manifest: numbers, 'strings', number variables (#name), string
 * variables (@name), functions (name(a, b)), unary - and !, binary + - * / % and parentheses.
 * Parsing also records what the expression reads (time, device data), so the engine knows how
 * often the widget must be redrawn.
 */
public abstract class BaseExpression {
    /** Reads the minute of the clock. */
    public static final int FEATURE_TIME_MINUTE = 1;
    /** Reads the second of the clock. */
    public static final int FEATURE_TIME_SECOND = 1 << 1;
    /** Reads the hour, the date or the lunar calendar. */
    public static final int FEATURE_TIME_OTHER = 1 << 2;
    /** Reads device data (battery, network, storage...). */
    public static final int FEATURE_DEVICE = 1 << 3;
    /** An element reacts to clicks. */
    public static final int FEATURE_BUTTON_CLICK = 1 << 4;
    public static final int FLAG_CLICKABLE = FEATURE_BUTTON_CLICK;
    public static final int TIME_MINUTE = FEATURE_TIME_MINUTE;
    public static final int TIME_SECOND = FEATURE_TIME_SECOND;

    private static final Set<String> MINUTE_NAMES = new HashSet<>(Arrays.asList("minute", "time"));
    private static final Set<String> OTHER_TIME_NAMES = new HashSet<>(Arrays.asList(
            "year", "month", "date", "day_of_week", "time_format", "date_format", "ampm", "hour12", "hour24",
            "year_lunar", "year_lunar1864", "year_lunar_leap", "month_lunar", "lunarMonthStr", "lunarMonth",
            "month_lunar_leap", "date_lunar", "lunarDayStr", "lunarDay", "lunar_solar_term", "feast"));
    private static final Set<String> DEVICE_NAMES = new HashSet<>(Arrays.asList(
            "battery_level", "battery_state", "battery_capacity", "bluetooth_state", "data_state", "wifi_state",
            "airplanemode_state", "total_storage_size", "free_storage_size", "used_storage_size", "device_name",
            "hardware", "cpu_min_freq", "ram_total_size", "ram_avail_size", "model", "screen_brightness",
            "screen_size", "android_version", "color_version"));

    private int flags;

    public abstract double evaluateNumber(Variables vars);

    public abstract String evaluateString(Variables vars);

    public double evaluate(Variables vars) {
        return evaluateNumber(vars);
    }

    public boolean isNull(Variables vars) {
        return false;
    }

    public boolean isConstant(Variables vars) {
        return false;
    }

    /** FEATURE_* bits of this expression and the ones inside it. */
    public int getFlags() {
        return flags;
    }

    void addFlags(int flags) {
        this.flags |= flags;
    }

    /** The expression of the text, or null when it is empty or doesn't parse. */
    public static BaseExpression parse(String text, ScreenElementRoot root) {
        if (TextUtils.isEmpty(text) || text.trim().isEmpty()) {
            return null;
        }
        try {
            Parser parser = new Parser(text, root);
            BaseExpression expression = parser.parseSum();
            parser.skipSpaces();
            if (parser.pos < text.length()) {
                throw new IllegalArgumentException("unexpected '" + text.charAt(parser.pos) + "' at " + parser.pos);
            }
            return expression;
        } catch (Exception e) {
            WeLog.error("Expression", "parse error: " + text + " " + e.getMessage());
            return null;
        }
    }

    public static BaseExpression build(String text, ScreenElementRoot root) {
        return parse(text, root);
    }

    static int featuresOf(String name) {
        String key = name.substring(name.indexOf('.') + 1);
        if ("second".equals(key)) {
            return FEATURE_TIME_SECOND;
        }
        if (MINUTE_NAMES.contains(key)) {
            return FEATURE_TIME_MINUTE;
        }
        if (OTHER_TIME_NAMES.contains(key)) {
            return FEATURE_TIME_OTHER;
        }
        return DEVICE_NAMES.contains(key) ? FEATURE_DEVICE : 0;
    }

    private static final class Parser {
        final String text;
        final ScreenElementRoot root;
        int pos;

        Parser(String text, ScreenElementRoot root) {
            this.text = text;
            this.root = root;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean take(char c) {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        BaseExpression combine(BaseExpression left, BaseExpression right, char op) {
            BaseExpression result = new BinaryExpression2(left, right, String.valueOf(op));
            result.addFlags(left.getFlags() | right.getFlags());
            return result;
        }

        BaseExpression parseSum() {
            BaseExpression left = parseProduct();
            while (true) {
                skipSpaces();
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                    char op = text.charAt(pos++);
                    left = combine(left, parseProduct(), op);
                } else {
                    return left;
                }
            }
        }

        BaseExpression parseProduct() {
            BaseExpression left = parseUnary();
            while (true) {
                skipSpaces();
                if (pos < text.length() && "*/%".indexOf(text.charAt(pos)) >= 0) {
                    char op = text.charAt(pos++);
                    left = combine(left, parseUnary(), op);
                } else {
                    return left;
                }
            }
        }

        BaseExpression parseUnary() {
            skipSpaces();
            if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '!')) {
                char op = text.charAt(pos++);
                BaseExpression operand = parseUnary();
                BaseExpression result = new UnaryExpression(operand, String.valueOf(op));
                result.addFlags(operand.getFlags());
                return result;
            }
            return parseAtom();
        }

        BaseExpression parseAtom() {
            skipSpaces();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                BaseExpression inner = parseSum();
                if (!take(')')) {
                    throw new IllegalArgumentException("missing ')'");
                }
                return inner;
            }
            if (c == '\'') {
                int end = text.indexOf('\'', pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("missing quote");
                }
                String literal = text.substring(pos + 1, end);
                pos = end + 1;
                return new StringLiteralExpression(literal);
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new NumberLiteralExpression(text.substring(start, pos));
            }
            if (c == '#' || c == '@') {
                pos++;
                String name = readName();
                BaseExpression variable = c == '#'
                        ? new NumberVariableExpression(name, root)
                        : new StringVariableExpression(name, root);
                variable.addFlags(featuresOf(name));
                return variable;
            }
            if (Character.isLetter(c) || c == '_') {
                String name = readName();
                if (!take('(')) {
                    BaseExpression variable = new MixedVariableExpression(name, root);
                    variable.addFlags(featuresOf(name));
                    return variable;
                }
                List<BaseExpression> parameters = new ArrayList<>();
                if (!take(')')) {
                    do {
                        parameters.add(parseSum());
                    } while (take(','));
                    if (!take(')')) {
                        throw new IllegalArgumentException("missing ')' after arguments of " + name);
                    }
                }
                FunctionExpression function = new FunctionExpression(name);
                for (BaseExpression parameter : parameters) {
                    function.addFlags(parameter.getFlags());
                }
                try {
                    return function.setParameters(parameters.toArray(new BaseExpression[0]));
                } catch (Exception e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
            throw new IllegalArgumentException("unexpected '" + c + "' at " + pos);
        }

        String readName() {
            int start = pos;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                    pos++;
                } else {
                    break;
                }
            }
            if (start == pos) {
                throw new IllegalArgumentException("name expected at " + pos);
            }
            return text.substring(start, pos);
        }
    }
}
