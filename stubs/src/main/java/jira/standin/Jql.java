// The host's JQL reader: field op value, IN lists, IS [NOT] EMPTY, ~, AND, OR, NOT, parentheses and name(args) functions.
package jira.standin;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.List;

final class Jql {
    private static final String SYMBOLS = "(),=~!<>\"'";

    private record Token(String text, boolean quoted) {
    }

    private final List<Token> tokens = new ArrayList<>();
    private int pos;

    private Jql(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder value = new StringBuilder();
                int j = i + 1;
                for (; j < text.length() && text.charAt(j) != c; j++) {
                    if (text.charAt(j) == '\\' && j + 1 < text.length()) j++;
                    value.append(text.charAt(j));
                }
                if (j >= text.length()) throw new IllegalArgumentException("The quoted string starting at character " + (i + 1) + " is not closed.");
                tokens.add(new Token(value.toString(), true));
                i = j + 1;
            } else if (c == '!' || c == '<' || c == '>') {
                boolean two = i + 1 < text.length() && "=~".indexOf(text.charAt(i + 1)) >= 0;
                tokens.add(new Token(text.substring(i, two ? i + 2 : i + 1), false));
                i += two ? 2 : 1;
            } else if (SYMBOLS.indexOf(c) >= 0) {
                tokens.add(new Token(String.valueOf(c), false));
                i++;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && SYMBOLS.indexOf(text.charAt(j)) < 0) j++;
                tokens.add(new Token(text.substring(i, j), false));
                i = j;
            }
        }
    }

    /** The query for the text (an empty text: a query matching everything); IllegalArgumentException with the message when it is not valid. */
    static Query parse(String text) {
        Jql jql = new Jql(text == null ? "" : text);
        if (jql.tokens.isEmpty()) return new QueryImpl(null);
        Clause clause = jql.or();
        // Any tokens left over fail here, so an ORDER BY clause is rejected in this stub, unlike
        // Jira's JQL, which accepts one after the conditions.
        if (jql.pos < jql.tokens.size()) throw jql.error();
        return new QueryImpl(clause);
    }

    private Clause or() {
        List<Clause> parts = new ArrayList<>(List.of(and()));
        while (accept("OR")) parts.add(and());
        return parts.size() == 1 ? parts.get(0) : new OrClause(parts);
    }

    private Clause and() {
        List<Clause> parts = new ArrayList<>(List.of(not()));
        while (accept("AND")) parts.add(not());
        return parts.size() == 1 ? parts.get(0) : new AndClause(parts);
    }

    private Clause not() {
        if (accept("NOT")) return new NotClause(not());
        if (accept("(")) {
            Clause clause = or();
            expect(")");
            return clause;
        }
        String field = value();
        Operator operator = operator();
        return new TerminalClauseImpl(field, operator, operand(operator));
    }

    /**
     * Only =, !=, ~, !~, IN, NOT IN, IS and IS NOT are read here, so <, >, <=, >=, WAS and CHANGED
     * give an error in this stub, unlike Jira's parser, which accepts them.
     */
    private Operator operator() {
        if (accept("=")) return Operator.EQUALS;
        if (accept("!=")) return Operator.NOT_EQUALS;
        if (accept("~")) return Operator.LIKE;
        if (accept("!~")) return Operator.NOT_LIKE;
        if (accept("IN")) return Operator.IN;
        if (accept("NOT")) {
            if (accept("IN")) return Operator.NOT_IN;
            pos--;
        }
        if (accept("IS")) return accept("NOT") ? Operator.IS_NOT : Operator.IS;
        throw error();
    }

    private Operand operand(Operator operator) {
        if (operator == Operator.IS || operator == Operator.IS_NOT) {
            if (accept("EMPTY") || accept("NULL")) return EmptyOperand.EMPTY;
            throw error();
        }
        if (operator == Operator.IN || operator == Operator.NOT_IN) {
            return accept("(") ? new MultiValueOperand(list().toArray(new String[0])) : function(value());
        }
        if (accept("EMPTY") || accept("NULL")) return EmptyOperand.EMPTY;
        return function(value());
    }

    /** A value, or a function call when "(" follows the name. */
    private Operand function(String name) {
        if (!accept("(")) return new SingleValueOperand(name);
        return new FunctionOperand(name, list());
    }

    /** Values up to ")" (the "(" is read), separated by commas. */
    private List<String> list() {
        List<String> values = new ArrayList<>();
        if (accept(")")) return values;
        do {
            values.add(value());
        } while (accept(","));
        expect(")");
        return values;
    }

    private String value() {
        Token t = next();
        if (!t.quoted && SYMBOLS.indexOf(t.text.charAt(0)) >= 0) {
            pos--;
            throw error();
        }
        return t.text;
    }

    private Token next() {
        if (pos >= tokens.size()) throw error();
        return tokens.get(pos++);
    }

    /** Reads the next token if it is this keyword or symbol (not quoted; keywords without case). */
    private boolean accept(String word) {
        if (pos < tokens.size() && !tokens.get(pos).quoted && tokens.get(pos).text.equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String symbol) {
        if (!accept(symbol)) throw error();
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException(pos >= tokens.size() ? "Error in the JQL Query: the query ends too early."
                : "Error in the JQL Query: '" + tokens.get(pos).text + "' is not expected here.");
    }
}
