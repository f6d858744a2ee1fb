// Stands in for the search platform's parser registry: names the stage config type a parser class serves.
package com.ixsadex.apollo.pipeline.parse.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParserDiscoveryAnnotation {
  String type();
}
