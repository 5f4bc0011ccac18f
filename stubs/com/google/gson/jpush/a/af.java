// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the primitive check, handing on to gson's.
package com.google.gson.jpush.a;

import com.google.gson.internal.Primitives;
import java.lang.reflect.Type;

public final class af
{
    public static boolean a(Type type)
    {
        return Primitives.isPrimitive(type);
    }
}
