/*
 * Marks a bridge method with its JavaScript name and a permission value (default 255), read by
 * reflection at runtime.
 */
package com.fenreria.sdk.core.web.jsbridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JsMethod {
    String name();

    long permission() default 255L;
}
