// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the annotation giving a field's JSON name and alternate names.
package com.google.gson.jpush.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface c
{
    String a();

    String[] b() default {};
}
