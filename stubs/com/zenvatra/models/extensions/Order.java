// Stand-in for the SOML module's ordering of extensions: lower values run first.
package com.zenvatra.models.extensions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
    int value();
}
