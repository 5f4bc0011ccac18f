// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the reflective adapter, holding its bound fields by JSON name.
package com.google.gson.jpush.a.a;

import java.util.Map;

final class s<T> extends com.google.gson.jpush.al<T>
{
    final Map<String, t> a;

    /**
     * The constructor argument is dropped here, where gson's reflective adapter keeps it to create
     * each object it reads.
     */
    s(com.google.gson.jpush.a.ae<T> constructor, Map<String, t> boundFields, byte unused)
    {
        a = boundFields;
    }
}
