// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: type resolution, handing on to gson's.
package com.google.gson.jpush.a;

import com.google.gson.internal.$Gson$Types;
import java.lang.reflect.Type;

public final class b
{
    public static Type a(Type context, Class<?> raw, Type toResolve)
    {
        return $Gson$Types.resolve(context, raw, toResolve);
    }
}
