// Stand-in for the Kingdee Cosmic platform's kd.bos.formula.FormulaEngine: extractVariables lists the field names (identifiers, dotted paths allowed) a formula text refers to.
package kd.bos.formula;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class FormulaEngine {
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "and", "or", "not", "true", "false", "null", "in", "like", "is", "if", "else", "then", "end", "case", "when"));

    /** Identifiers outside string literals that are neither keywords nor function names (followed by '('). */
    public static String[] extractVariables(String formula) {
        // The platform's engine parses the whole expression, but this stub only scans the text
        // word by word. Any unquoted identifier that is not in KEYWORDS and not followed by '('
        // counts as a variable. For example, "a.b + max(c)" gives a.b and c.
        Set<String> vars = new LinkedHashSet<>();
        if (formula == null) {
            return new String[0];
        }
        int i = 0;
        int n = formula.length();
        while (i < n) {
            char c = formula.charAt(i);
            if (c == '\'' || c == '"') {
                int j = i + 1;
                while (j < n && formula.charAt(j) != c) {
                    if (formula.charAt(j) == '\\') {
                        j++;
                    }
                    j++;
                }
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(formula.charAt(j)) || formula.charAt(j) == '_'
                        || formula.charAt(j) == '.' || formula.charAt(j) == '$')) {
                    j++;
                }
                String word = formula.substring(i, j);
                while (word.endsWith(".")) {
                    word = word.substring(0, word.length() - 1);
                }
                int k = j;
                while (k < n && Character.isWhitespace(formula.charAt(k))) {
                    k++;
                }
                boolean isFunction = k < n && formula.charAt(k) == '(';
                if (!isFunction && !KEYWORDS.contains(word.toLowerCase())) {
                    vars.add(word);
                }
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(formula.charAt(j)) || formula.charAt(j) == '.')) {
                    j++;
                }
                i = j;
            } else {
                i++;
            }
        }
        return vars.toArray(new String[0]);
    }
}
