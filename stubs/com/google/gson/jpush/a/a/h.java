// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the reader over a JSON tree.
package com.google.gson.jpush.a.a;

public abstract class h extends com.google.gson.jpush.c.a
{
    // turns the entry name just read into a value
    public abstract void o();
}
