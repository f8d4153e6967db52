/*
 * Runtime-retained method annotation whose required value is an array of strings.
 */
package com.jalsavex.journal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CommandLineSwitch {

    /**
     * A lone string may be written without braces.
     */
    String[] value();
    
}
