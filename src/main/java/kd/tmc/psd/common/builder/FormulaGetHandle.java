/*
 * Compiles a filter formula once, in the constructor, into a tree of small evaluator lambdas, then
 * evaluates that tree against one data row on each GetVchFldValue call. The text goes through
 * tokenize into typed tokens, and Parser builds the tree by recursive descent with OR lowest, then
 * AND, NOT, a single comparison and operands. Field names in the tree are resolved at evaluation
 * time through readField and then normalize. Syntax errors surface as IllegalArgumentException
 * from the constructor, not during evaluation. The handle keeps only the context and the root
 * node, so one instance can be evaluated for many rows.
 */
package kd.tmc.psd.common.builder;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * @description: 按单据字段计算过滤公式（如自动排程规则的单据过滤条件）。
 * <p>
 * 公式语法：
 * <ul>
 * <li>字段：字母/下划线/$ 开头，可含数字、下划线、$ 和点（如 applyamt、currency.number），取数据行上同名字段的值；</li>
 * <li>常量：'文本' 或 "文本"（引号内 \x 或两个相同引号转义），数字，true、false、null；</li>
 * <li>比较：= == &lt;&gt; != &gt; &gt;= &lt; &lt;=，字段 [NOT] IN (常量, ...)，字段 [NOT] LIKE '%文本_'，字段 IS [NOT] NULL；</li>
 * <li>逻辑：AND &amp;&amp;，OR ||，NOT !，括号。关键字不区分大小写。</li>
 * </ul>
 * 比较规则：两边都可转成数字时按数值比较；一边是日期时另一边按 yyyy-MM-dd[ HH:mm:ss] 转日期；
 * 一边是布尔时另一边按 true/false/1/0 转布尔；其余按文本比较。空值只等于 null，与其他值的大小比较为 false；
 * IS NULL 对 null 和空文本成立；源单实体中的基础资料字段取到 0（查询结果的空引用）时按空值处理。
 * </p>
 */
public class FormulaGetHandle<T> {

    /**
     * Supplies the source entity type that normalize needs; when it is null, no zero is turned
     * into an empty value.
     */
    private final ISingleTaskContext context;
    /**
     * An empty or null formula compiles to a node that yields TRUE for every row.
     */
    private final Node root;

    /**
     * @param context 任务上下文
     * @param formula 公式
     * @param extFlag 扩展标识（本实现不使用）
     */
    public FormulaGetHandle(ISingleTaskContext context, String formula, boolean extFlag) {
        this.context = context;
        // A malformed formula therefore fails when the handle is built, before any row is read.
        this.root = new Parser(formula).parse();
    }

    /**
     * 按数据行计算公式
     *
     * @param fldProperties 公式用到的字段及其属性
     * @param row           数据行
     * @param extVariables  额外变量（Map，变量名 -> 值，优先于数据行），可为 null
     */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, Object extVariables) {
        // The cast is unchecked: logical and comparison formulas yield a Boolean, but a formula
        // that is only a field or a constant yields that value itself, so a mismatch with T shows
        // up as a ClassCastException at the caller.
        return (T) root.eval(name -> normalize(name, readField(name, fldProperties, row, extVariables)));
    }

    /**
     * 查询结果行里空的基础资料字段是 0：按源单实体类型识别基础资料字段，把 0 当作空值
     */
    private Object normalize(String name, Object value) {
        // With no context or no source type, values pass through unchanged. For example, a
        // base-data field currency read as 0 becomes null, so currency IS NULL holds and currency
        // = 0 does not, because null only equals null.
        MainEntityType srcType = context == null ? null : context.getSrcEntityType();
        if (value instanceof Number && srcType != null && srcType.getProperty(name) instanceof BasedataProp
                && ((Number) value).longValue() == 0L) {
            return null;
        }
        return value;
    }

    private static Object readField(String name, Map<String, DynamicProperty> fldProperties, DynamicObject row,
            Object extVariables) {
        // A key present in the map wins even when its value is null, so extra variables can blank
        // out a row field.
        if (extVariables instanceof Map && ((Map<?, ?>) extVariables).containsKey(name)) {
            return ((Map<?, ?>) extVariables).get(name);
        }
        if (row == null) {
            return null;
        }
        // The row's own properties come first; the property map is consulted only for names the
        // row does not hold itself.
        if (row.containsProperty(name)) {
            return row.get(name);
        }
        DynamicProperty prop = fldProperties == null ? null : fldProperties.get(name);
        if (prop != null) {
            return prop.getValue(row);
        }
        return row.get(name);
    }

    // ---------------------------------------------------------------- evaluation

    private interface Vars {
        Object get(String name);
    }

    private interface Node {
        Object eval(Vars vars);
    }

    /**
     * Any non-zero number is true whatever its scale; text is true only for "true" in any case or
     * "1" after trimming, so "yes" and null are false.
     */
    private static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).compareTo(BigDecimal.ZERO) != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
    }

    /**
     * Returns null for anything that is neither a number nor numeric text, such as a Boolean, a
     * Date or "abc", and compare then moves on to a later rule.
     */
    private static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            // A text of 10 characters or fewer uses the date pattern and a longer one the
            // date-time pattern; a text that fails its pattern gives null. Creating a new
            // formatter on each call keeps SimpleDateFormat, which holds parse state, from being
            // shared.
            String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            try {
                return new SimpleDateFormat(pattern).parse(s);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 比较两个值：返回 null 表示不可比较（有空值）
     */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        // The rules are tried in the order date, boolean, number, text; if the other side does not
        // parse as a date, the comparison falls through to the later rules.
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            // For example, true against "1" turns both into true and counts as equal, while true
            // against 0 compares true with false.
            return Boolean.compare(toBool(a), toBool(b));
        }
        // Numeric comparison ignores scale, so 1.0 equals 1, and the texts "1001" and "900"
        // compare as 1001 > 900 rather than as text. A number against non-numeric text, such as 5
        // against "abc", ends in the text comparison of "5" with "abc".
        if (a instanceof Number || b instanceof Number || a instanceof String && b instanceof String) {
            BigDecimal na = toNumber(a);
            BigDecimal nb = toNumber(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean equalsValue(Object a, Object b) {
        if (a == null || b == null) {
            // Null equals only null; a null against any value is unequal, so both != and <> are
            // true there.
            return a == b;
        }
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    private static Object compareOp(String op, Object a, Object b) {
        switch (op) {
            case "=":
            case "==":
                return equalsValue(a, b);
            case "<>":
            case "!=":
                return !equalsValue(a, b);
            default:
                Integer c = compare(a, b);
                // Every ordering operator is false when either side is null.
                if (c == null) {
                    return false;
                }
                switch (op) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    default:
                        // Only <= can reach this branch, because parseComparison passes only
                        // tokens from COMPARE_OPS.
                        return c <= 0;
                }
        }
    }

    /**
     * SQL 风格匹配：% 任意多个字符，_ 一个字符
     */
    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        // Every other character is quoted, so regex characters in the pattern match themselves.
        // DOTALL lets % span line breaks, and matches() needs the whole value to fit: 'AB%'
        // matches "ABC" but not "XABC".
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    // ---------------------------------------------------------------- parsing

    private static final class Token {
        /** id, str, num, op, kw */
        final String type;
        final String text;

        Token(String type, String text) {
            this.type = type;
            this.text = text;
        }

        /**
         * Matching ignores case, which is what makes AND and and the same keyword.
         */
        boolean is(String type, String text) {
            return this.type.equals(type) && this.text.equalsIgnoreCase(text);
        }
    }

    /**
     * Only these op tokens start a comparison; "!", "(", ")", ",", "&&" and "||" are handled by
     * other parse steps.
     */
    private static final List<String> COMPARE_OPS = Arrays.asList("=", "==", "<>", "!=", ">", ">=", "<", "<=");

    /**
     * A word equal to any of these becomes a keyword token, so a field with one of these names
     * cannot be referenced.
     */
    private static final String[] KEYWORDS = {"and", "or", "not", "in", "like", "is", "null", "true", "false"};

    private static List<Token> tokenize(String s) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new IllegalArgumentException("unterminated string in formula: " + s);
                    }
                    char d = s.charAt(j);
                    // A backslash copies the next character literally, and a doubled quote of the
                    // opening kind stands for one quote, so 'it''s' gives it's.
                    if (d == '\\' && j + 1 < n) {
                        sb.append(s.charAt(j + 1));
                        j += 2;
                        continue;
                    }
                    if (d == c) {
                        if (j + 1 < n && s.charAt(j + 1) == c) {
                            sb.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                tokens.add(new Token("str", sb.toString()));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(s.charAt(i + 1)) && numberAllowed(tokens))) {
                int j = i + 1;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new Token("num", s.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i + 1;
                // Dots and dollar signs may follow the first character, so a path such as
                // currency.number is a single identifier token.
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.'
                        || s.charAt(j) == '$')) {
                    j++;
                }
                String word = s.substring(i, j);
                boolean kw = false;
                for (String k : KEYWORDS) {
                    kw |= k.equalsIgnoreCase(word);
                }
                tokens.add(new Token(kw ? "kw" : "id", word));
                i = j;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                // Two-character operators are checked first so that <= is not split into < and =.
                if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || ">=".equals(two) || "<=".equals(two)
                        || "&&".equals(two) || "||".equals(two)) {
                    tokens.add(new Token("op", two));
                    i += 2;
                } else if ("=<>!(),".indexOf(c) >= 0) {
                    tokens.add(new Token("op", String.valueOf(c)));
                    i++;
                } else {
                    throw new IllegalArgumentException("unexpected '" + c + "' in formula: " + s);
                }
            }
        }
        return tokens;
    }

    /** '-' starts a number only where an operand is expected */
    private static boolean numberAllowed(List<Token> tokens) {
        if (tokens.isEmpty()) {
            return true;
        }
        Token last = tokens.get(tokens.size() - 1);
        // True after any operator except ")", and after any keyword except null, true and false,
        // for example after IN's "(" or after NOT.
        return last.type.equals("op") && !last.text.equals(")") || last.type.equals("kw")
                && !last.text.equalsIgnoreCase("null") && !last.text.equalsIgnoreCase("true") && !last.text.equalsIgnoreCase("false");
    }

    private static final class Parser {
        private final String formula;
        private final List<Token> tokens;
        /**
         * Index of the next unread token; accept and parsePrimary move it forward, and
         * parseComparison can move it back.
         */
        private int pos;

        Parser(String formula) {
            this.formula = formula;
            this.tokens = tokenize(formula == null ? "" : formula);
        }

        Node parse() {
            if (tokens.isEmpty()) {
                return vars -> Boolean.TRUE;
            }
            Node node = parseOr();
            // Tokens left over after a full expression are an error, for example the second "=" in
            // "a = b = c".
            if (pos < tokens.size()) {
                throw error("unexpected '" + tokens.get(pos).text + "'");
            }
            return node;
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " in formula: " + formula);
        }

        private Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String type, String text) {
            Token t = peek();
            if (t != null && t.is(type, text)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String type, String text) {
            if (!accept(type, text)) {
                throw error("'" + text + "' expected");
            }
        }

        private Node parseOr() {
            Node left = parseAnd();
            while (accept("kw", "or") || accept("op", "||")) {
                // The left node is copied into an effectively final local so the lambda can
                // capture it. || and && keep Java's short-circuit, so the right side, and any
                // fields in it, are read only when the left side does not decide the result.
                Node l = left;
                Node r = parseAnd();
                left = vars -> toBool(l.eval(vars)) || toBool(r.eval(vars));
            }
            return left;
        }

        private Node parseAnd() {
            Node left = parseNot();
            while (accept("kw", "and") || accept("op", "&&")) {
                Node l = left;
                Node r = parseNot();
                left = vars -> toBool(l.eval(vars)) && toBool(r.eval(vars));
            }
            return left;
        }

        private Node parseNot() {
            if (accept("kw", "not") || accept("op", "!")) {
                // NOT recurses into itself, so NOT NOT x is allowed, and it binds tighter than
                // AND: NOT a AND b means (NOT a) AND b.
                Node inner = parseNot();
                return vars -> !toBool(inner.eval(vars));
            }
            return parseComparison();
        }

        private Node parseComparison() {
            Node left = parsePrimary();
            Token t = peek();
            if (t == null) {
                return left;
            }
            // The right side is parsed as a single operand, so comparisons do not chain.
            if (t.type.equals("op") && COMPARE_OPS.contains(t.text)) {
                pos++;
                String op = t.text;
                Node right = parsePrimary();
                return vars -> compareOp(op, left.eval(vars), right.eval(vars));
            }
            if (t.is("kw", "is")) {
                pos++;
                boolean negate = accept("kw", "not");
                expect("kw", "null");
                return vars -> {
                    Object v = left.eval(vars);
                    // True for null or empty text; IS NOT NULL inverts the result.
                    return (v == null || "".equals(v)) != negate;
                };
            }
            // NOT is read ahead to catch NOT IN and NOT LIKE. If neither follows, the position is
            // restored, and the stray NOT then fails in parse.
            int save = pos;
            boolean negate = accept("kw", "not");
            if (accept("kw", "in")) {
                expect("op", "(");
                List<Node> items = new ArrayList<>();
                // An empty list is allowed: IN () is false for every value and NOT IN () is true.
                if (!accept("op", ")")) {
                    do {
                        items.add(parsePrimary());
                    } while (accept("op", ","));
                    expect("op", ")");
                }
                return vars -> {
                    Object v = left.eval(vars);
                    boolean found = false;
                    for (Node item : items) {
                        // A null value matches no item, so null IN (null) is false and null NOT IN
                        // (...) is true.
                        found |= v != null && equalsValue(v, item.eval(vars));
                    }
                    return found != negate;
                };
            }
            if (accept("kw", "like")) {
                Node pattern = parsePrimary();
                return vars -> {
                    Object v = left.eval(vars);
                    Object p = pattern.eval(vars);
                    // A null value or a null pattern makes the result false even with NOT.
                    return v != null && p != null && like(v.toString(), p.toString()) != negate;
                };
            }
            pos = save;
            return left;
        }

        private Node parsePrimary() {
            Token t = peek();
            if (t == null) {
                throw error("operand expected");
            }
            pos++;
            // A bracketed group starts again at parseOr, which is how brackets override
            // precedence.
            if (t.is("op", "(")) {
                Node inner = parseOr();
                expect("op", ")");
                return inner;
            }
            switch (t.type) {
                case "str":
                    return vars -> t.text;
                case "num":
                    // Each numeric constant is parsed only once, here; text such as 1.2.3, which
                    // the tokenizer accepts, throws NumberFormatException at this point.
                    BigDecimal num = new BigDecimal(t.text);
                    return vars -> num;
                case "id":
                    return vars -> vars.get(t.text);
                case "kw":
                    if (t.text.equalsIgnoreCase("true")) {
                        return vars -> Boolean.TRUE;
                    }
                    if (t.text.equalsIgnoreCase("false")) {
                        return vars -> Boolean.FALSE;
                    }
                    if (t.text.equalsIgnoreCase("null")) {
                        return vars -> null;
                    }
                    break;
                default:
                    break;
            }
            // Reached when a keyword such as AND or IN, or an operator such as ")", stands where
            // an operand is needed.
            throw error("unexpected '" + t.text + "'");
        }
    }
}
