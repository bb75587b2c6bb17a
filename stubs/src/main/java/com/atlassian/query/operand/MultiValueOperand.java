// Stand-in for Jira's MultiValueOperand: a list of operands, as in "in (a, b)".
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.List;

public class MultiValueOperand implements Operand {
    private final List<Operand> values = new ArrayList<>();

    public MultiValueOperand(String... values) {
        for (String value : values) {
            this.values.add(new SingleValueOperand(value));
        }
    }

    public List<Operand> getValues() {
        return values;
    }

    @Override
    public String getName() {
        return "MultiValueOperand";
    }
}
