// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the constructor constructor, handing on to gson's.
package com.google.gson.jpush.a;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.reflect.TypeToken;
import java.util.Collections;

public final class f
{
    private final ConstructorConstructor c = new ConstructorConstructor(Collections.emptyMap(), true, Collections.emptyList());

    @SuppressWarnings("unchecked")
    public <T> ae<T> a(com.google.gson.jpush.b.a<T> type)
    {
        ObjectConstructor<T> constructor = (ObjectConstructor<T>) c.get(TypeToken.get(type.b()));
        return constructor::construct;
    }
}
