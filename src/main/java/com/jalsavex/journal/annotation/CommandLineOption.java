/*
 * Method-only annotation kept at runtime, so reflection can read the single string it attaches.
 */
package com.jalsavex.journal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CommandLineOption {
    
    String value();

}
