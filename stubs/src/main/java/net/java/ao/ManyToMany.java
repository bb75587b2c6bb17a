// Stand-in for AO's @ManyToMany: rows of the returned type reached through the join entity value().
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ManyToMany {
    Class<? extends RawEntity<?>> value();
}
