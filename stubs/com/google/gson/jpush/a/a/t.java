// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: a field bound under a JSON name.
package com.google.gson.jpush.a.a;

abstract class t
{
    final String g; // the JSON name

    t(String name)
    {
        g = name;
    }
}
