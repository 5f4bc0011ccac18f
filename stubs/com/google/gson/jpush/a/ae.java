// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: an object constructor.
package com.google.gson.jpush.a;

public interface ae<T>
{
    T a();
}
