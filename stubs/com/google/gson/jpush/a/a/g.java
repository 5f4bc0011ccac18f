// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the adapter named by a field's annotation.
package com.google.gson.jpush.a.a;

final class g
{
    static com.google.gson.jpush.al a(com.google.gson.jpush.a.f constructors, com.google.gson.jpush.k context, com.google.gson.jpush.b.a type, com.google.gson.jpush.annotations.b annotation)
    {
        Object adapter = constructors.a(com.google.gson.jpush.b.a.a(annotation.a())).a();
        return adapter instanceof com.google.gson.jpush.am ? ((com.google.gson.jpush.am) adapter).a(context, type) : (com.google.gson.jpush.al) adapter;
    }
}
