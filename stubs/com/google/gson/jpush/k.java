// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the JSON context that hands out a type's adapter.
package com.google.gson.jpush;

public interface k
{
    <T> al<T> a(com.google.gson.jpush.b.a<T> type);
}
