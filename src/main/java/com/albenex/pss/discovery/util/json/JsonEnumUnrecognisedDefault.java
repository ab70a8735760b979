package com.albenex.pss.discovery.util.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on an enum to name the constant that JsonEnumAdapterFactory reads for a name the enum does
 * not know.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonEnumUnrecognisedDefault {

    /**
     * Name of the constant to use.
     */
    String value();
}
