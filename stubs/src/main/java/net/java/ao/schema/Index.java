// Stand-in for AO's @Index: a named index over the columns of the given getters.
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    String name();

    String[] methodNames();
}
