// Stand-in for Jira's FunctionOperand: a JQL function call such as tree(a, b), by name with its arguments.
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FunctionOperand implements Operand {
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, String... args) {
        this(name, Arrays.asList(args));
    }

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = new ArrayList<>(args);
    }

    @Override
    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }
}
