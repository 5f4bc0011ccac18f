// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: a factory of type adapters.
package com.google.gson.jpush;

public interface am
{
    <T> al<T> a(k context, com.google.gson.jpush.b.a<T> type);
}
