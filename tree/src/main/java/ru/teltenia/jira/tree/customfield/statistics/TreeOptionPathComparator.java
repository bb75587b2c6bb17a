package ru.teltenia.jira.tree.customfield.statistics;

import java.util.Comparator;

import ru.teltenia.jira.tree.model.TreeOption;

/**
 * Orders options by path without case, then by id. Nulls go last.
 */
public class TreeOptionPathComparator implements Comparator<TreeOption> {

    private static final Comparator<TreeOption> ORDER = Comparator.nullsLast(
            Comparator.comparing(TreeOption::getPath, String.CASE_INSENSITIVE_ORDER)
                    .thenComparingInt(TreeOption::getId));

    @Override
    public int compare(TreeOption o1, TreeOption o2) {
        return ORDER.compare(o1, o2);
    }
}
