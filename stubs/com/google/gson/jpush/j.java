// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the field naming policy; a field keeps its declared name.
package com.google.gson.jpush;

import java.lang.reflect.Field;

public class j
{
    public String a(Field f)
    {
        return f.getName();
    }
}
