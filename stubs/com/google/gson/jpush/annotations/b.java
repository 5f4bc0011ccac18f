// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the annotation naming a field's own adapter (or adapter factory).
package com.google.gson.jpush.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface b
{
    Class<?> a();
}
