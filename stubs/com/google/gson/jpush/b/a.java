// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the type token, over gson's TypeToken.
package com.google.gson.jpush.b;

import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;

public final class a<T>
{
    private final TypeToken<T> t;

    private a(TypeToken<T> t)
    {
        this.t = t;
    }

    public static a<?> a(Type type)
    {
        return new a<>(TypeToken.get(type));
    }

    public Type b()
    {
        return t.getType();
    }

    public Class<? super T> a()
    {
        return t.getRawType();
    }
}
