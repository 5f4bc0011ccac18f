// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the reader's internal access.
package com.google.gson.jpush.a;

public abstract class u
{
    // turns the name the reader stands on into a value
    public abstract void a(com.google.gson.jpush.c.a in);
}
