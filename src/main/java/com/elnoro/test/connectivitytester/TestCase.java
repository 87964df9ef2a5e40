/*
 * Marker annotation, kept at runtime, placed on classes that are connectivity test cases.
 */
package com.elnoro.test.connectivitytester;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TestCase {
}
