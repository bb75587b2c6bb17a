// Stand-in for Jira's CollectionBuilder: builds a collection from elements.
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class CollectionBuilder<T> {
    private final List<T> elements;

    private CollectionBuilder(List<T> elements) {
        this.elements = elements;
    }

    @SafeVarargs
    public static <T> CollectionBuilder<T> newBuilder(T... elements) {
        return new CollectionBuilder<>(new ArrayList<>(Arrays.asList(elements)));
    }

    public Collection<T> asCollection() {
        return new ArrayList<>(elements);
    }
}
