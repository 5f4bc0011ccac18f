// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the excluder, handing on to gson's default one (static and transient fields are left out).
package com.google.gson.jpush.a;

import com.google.gson.internal.Excluder;
import java.lang.reflect.Field;

public final class s
{
    public boolean a(Class<?> c, boolean serialize)
    {
        return Excluder.DEFAULT.excludeClass(c, serialize);
    }

    public boolean a(Field f, boolean serialize)
    {
        return Excluder.DEFAULT.excludeField(f, serialize);
    }
}
