package formula;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import app.variable.VariableListener;
import engine.EngineApi;

/**
 * A numeric script expression such as "#a * 2 + ifelse(#b > 1, 3, 4)". #name reads a variable as
 * a number and @name as text; 'text' is a literal. Operators: + - * / % ! &lt; &gt; &lt;= &gt;=
 * == != &amp;&amp; ||; functions: ifelse, int, round, abs, min, max, sqrt, pow, sin, cos, tan, rand,
 * digit, eq, ne, gt, ge, lt, le, not, and, or. Every variable read is a dependency: when one
 * changes, the value is computed again and the listeners are told.
 */
public class Expression2 implements VariableListener {

    public interface TermListener {
        void onFloatChanged(String name, float value);
    }

    private static final Random RANDOM = new Random();

    public String name;
    public String expression;
    public HashSet<String> dependencies = new HashSet<>();
    private final EngineApi context;
    private final ArrayList<TermListener> childListeners = new ArrayList<>();
    private TermListener listener;
    private float value;
    private String text;
    private int pos;

    /**
     * The value starts at initial, which a reference to the expression's own name reads; it is
     * computed once here without telling the listener, unless notifyNow is set.
     */
    public Expression2(EngineApi context, String name, String expression, float initial,
                       TermListener listener, boolean notifyNow) {
        this.context = context;
        this.name = name;
        this.expression = expression;
        this.listener = listener;
        this.value = initial;
        if (!TextUtils.isEmpty(expression)) {
            collectDependencies(expression);
            for (String dependency : dependencies) {
                context.addVariableListener(dependency, this);
            }
        }
        value = compute();
        if (notifyNow) {
            notifyListeners();
        }
    }

    public static boolean isNumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            Float.parseFloat(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Splits on the commas outside brackets and quotes: "a,f(b,c),'x,y'" gives 3 arguments. */
    public static ArrayList<String> splitArgs(String args) {
        ArrayList<String> result = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                result.add(args.substring(start, i).trim());
                start = i + 1;
            }
        }
        result.add(args.substring(start).trim());
        return result;
    }

    public float getValue() {
        return value;
    }

    public TermListener getListener() {
        return listener;
    }

    /** A new listener is told the current value at once. */
    public void setListener(TermListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onFloatChanged(name, value);
        }
    }

    public void addChildListener(TermListener child) {
        if (!childListeners.contains(child)) {
            childListeners.add(child);
        }
    }

    @Override
    public void onVariableChanged(String variable, String newValue) {
        float previous = value;
        value = compute();
        if (previous != value || Float.isNaN(value) != Float.isNaN(previous)) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        if (listener != null) {
            listener.onFloatChanged(name, value);
        }
        for (TermListener child : new ArrayList<>(childListeners)) {
            child.onFloatChanged(name, value);
        }
    }

    private void collectDependencies(String source) {
        boolean quoted = false;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '#' || c == '@')) {
                int end = i + 1;
                while (end < source.length() && isNameChar(source.charAt(end))) {
                    end++;
                }
                if (end > i + 1) {
                    dependencies.add(source.substring(i + 1, end));
                }
                i = end - 1;
            }
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /** "true" is 1, and an empty or broken expression is 0. */
    private float compute() {
        if (TextUtils.isEmpty(expression)) {
            return 0;
        }
        String source = expression.trim();
        if ("true".equalsIgnoreCase(source)) {
            return 1;
        }
        if ("false".equalsIgnoreCase(source)) {
            return 0;
        }
        text = source;
        pos = 0;
        try {
            return (float) parseOr();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean take(String token) {
        skipSpaces();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private double parseOr() {
        double left = parseAnd();
        while (take("||")) {
            double right = parseAnd();
            left = (left != 0 || right != 0) ? 1 : 0;
        }
        return left;
    }

    private double parseAnd() {
        double left = parseCompare();
        while (take("&&")) {
            double right = parseCompare();
            left = (left != 0 && right != 0) ? 1 : 0;
        }
        return left;
    }

    private double parseCompare() {
        double left = parseSum();
        while (true) {
            if (take("==")) {
                left = left == parseSum() ? 1 : 0;
            } else if (take("!=")) {
                left = left != parseSum() ? 1 : 0;
            } else if (take(">=")) {
                left = left >= parseSum() ? 1 : 0;
            } else if (take("<=")) {
                left = left <= parseSum() ? 1 : 0;
            } else if (take(">")) {
                left = left > parseSum() ? 1 : 0;
            } else if (take("<")) {
                left = left < parseSum() ? 1 : 0;
            } else {
                return left;
            }
        }
    }

    private double parseSum() {
        double left = parseProduct();
        while (true) {
            if (take("+")) {
                left += parseProduct();
            } else if (take("-")) {
                left -= parseProduct();
            } else {
                return left;
            }
        }
    }

    private double parseProduct() {
        double left = parseUnary();
        while (true) {
            if (take("*")) {
                left *= parseUnary();
            } else if (take("/")) {
                left /= parseUnary();
            } else if (take("%")) {
                left %= parseUnary();
            } else {
                return left;
            }
        }
    }

    private double parseUnary() {
        if (take("-")) {
            return -parseUnary();
        }
        if (take("!")) {
            return parseUnary() == 0 ? 1 : 0;
        }
        return parsePrimary();
    }

    private double parsePrimary() {
        skipSpaces();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("end of expression: " + text);
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            double inner = parseOr();
            if (!take(")")) {
                throw new IllegalArgumentException("missing ) in " + text);
            }
            return inner;
        }
        if (c == '\'') {
            int end = text.indexOf('\'', pos + 1);
            if (end < 0) {
                throw new IllegalArgumentException("open quote in " + text);
            }
            String literal = text.substring(pos + 1, end);
            pos = end + 1;
            return toNumber(literal);
        }
        if (c == '#' || c == '@') {
            int start = ++pos;
            while (pos < text.length() && isNameChar(text.charAt(pos))) {
                pos++;
            }
            return toNumber(variableText(text.substring(start, pos)));
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return Double.parseDouble(text.substring(start, pos));
        }
        if (Character.isLetter(c)) {
            int start = pos;
            while (pos < text.length() && isNameChar(text.charAt(pos))) {
                pos++;
            }
            String function = text.substring(start, pos);
            if (!take("(")) {
                throw new IllegalArgumentException("unknown name " + function);
            }
            int argsStart = pos;
            int depth = 1;
            boolean quoted = false;
            while (pos < text.length() && depth > 0) {
                char ch = text.charAt(pos++);
                if (ch == '\'') {
                    quoted = !quoted;
                } else if (!quoted && ch == '(') {
                    depth++;
                } else if (!quoted && ch == ')') {
                    depth--;
                }
            }
            String inner = text.substring(argsStart, pos - 1).trim();
            ArrayList<String> args = inner.isEmpty() ? new ArrayList<>() : splitArgs(inner);
            return call(function, args);
        }
        throw new IllegalArgumentException("unexpected '" + c + "' in " + text);
    }

    private String variableText(String variable) {
        if (variable.equals(name)) {
            return "" + value;
        }
        return context.getVariables().getValue(variable);
    }

    private static double toNumber(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The text of an argument: a literal without quotes, a variable's value or a number. */
    private String argText(String arg) {
        String trimmed = arg.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("'") && trimmed.endsWith("'")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        if (trimmed.startsWith("@")) {
            String result = variableText(trimmed.substring(1));
            return result == null ? "" : result;
        }
        double number = evaluate(trimmed);
        return number == Math.rint(number) ? "" + (long) number : "" + number;
    }

    private double evaluate(String part) {
        String savedText = text;
        int savedPos = pos;
        text = part;
        pos = 0;
        try {
            return parseOr();
        } finally {
            text = savedText;
            pos = savedPos;
        }
    }

    private double call(String function, ArrayList<String> args) {
        switch (function) {
            case "ifelse":
                for (int i = 0; i + 1 < args.size(); i += 2) {
                    if (evaluate(args.get(i)) > 0) {
                        return evaluate(args.get(i + 1));
                    }
                }
                return args.size() % 2 == 1 ? evaluate(args.get(args.size() - 1)) : 0;
            case "int":
                return (long) evaluate(args.get(0));
            case "round":
                return Math.round(evaluate(args.get(0)));
            case "abs":
                return Math.abs(evaluate(args.get(0)));
            case "min":
                return Math.min(evaluate(args.get(0)), evaluate(args.get(1)));
            case "max":
                return Math.max(evaluate(args.get(0)), evaluate(args.get(1)));
            case "sqrt":
                return Math.sqrt(evaluate(args.get(0)));
            case "pow":
                return Math.pow(evaluate(args.get(0)), evaluate(args.get(1)));
            case "sin":
                return Math.sin(evaluate(args.get(0)));
            case "cos":
                return Math.cos(evaluate(args.get(0)));
            case "tan":
                return Math.tan(evaluate(args.get(0)));
            case "rand":
                return RANDOM.nextDouble();
            case "digit": {
                // digit(1234, 2) is 3: the second digit from the right.
                long number = Math.abs((long) evaluate(args.get(0)));
                int index = (int) evaluate(args.get(1));
                for (int i = 1; i < index; i++) {
                    number /= 10;
                }
                return number % 10;
            }
            case "eq":
                return argText(args.get(0)).equals(argText(args.get(1))) ? 1 : 0;
            case "ne":
                return argText(args.get(0)).equals(argText(args.get(1))) ? 0 : 1;
            case "gt":
                return evaluate(args.get(0)) > evaluate(args.get(1)) ? 1 : 0;
            case "ge":
                return evaluate(args.get(0)) >= evaluate(args.get(1)) ? 1 : 0;
            case "lt":
                return evaluate(args.get(0)) < evaluate(args.get(1)) ? 1 : 0;
            case "le":
                return evaluate(args.get(0)) <= evaluate(args.get(1)) ? 1 : 0;
            case "not":
                return evaluate(args.get(0)) == 0 ? 1 : 0;
            case "and":
                for (String arg : args) {
                    if (evaluate(arg) == 0) {
                        return 0;
                    }
                }
                return 1;
            case "or":
                for (String arg : args) {
                    if (evaluate(arg) != 0) {
                        return 1;
                    }
                }
                return 0;
            default:
                throw new IllegalArgumentException("unknown function " + function);
        }
    }
}
