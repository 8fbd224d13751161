// Stand-in for the xUtils 2 library: marks an int/long id that the entity sets itself, so it is a
// plain PRIMARY KEY and saveOrUpdate replaces the row with that id.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NoAutoIncrement {
}
