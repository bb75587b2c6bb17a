// Stand-in for AO's @OneToMany: rows of the returned type whose reverse getter refers to this row.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OneToMany {
    String reverse() default "";

    String where() default "";
}
