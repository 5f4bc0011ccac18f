// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the reflective factory's bound field; it takes its adapter from the factory.
package com.google.gson.jpush.a.a;

import java.lang.reflect.Field;

final class r extends t
{
    final com.google.gson.jpush.al a;

    r(q factory, String name, boolean serialize, boolean deserialize, com.google.gson.jpush.k context, Field field, com.google.gson.jpush.b.a fieldType, boolean primitive)
    {
        super(name);
        a = q.access$800(factory, context, field, fieldType);
    }
}
