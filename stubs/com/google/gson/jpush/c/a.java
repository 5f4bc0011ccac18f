// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: the JSON reader, cut down to its peeked token; it reads no text, so it stays at line 1, column 1, path $.
package com.google.gson.jpush.c;

public class a
{
    int i; // peeked token, 0 until peeked
    int j; // the token the input holds next

    static int access$1200(a in) // doPeek
    {
        return in.i = in.j;
    }

    static int access$1300(a in) // line
    {
        return 1;
    }

    int f() // peek
    {
        return i;
    }

    int u() // column
    {
        return 1;
    }

    String q() // path
    {
        return "$";
    }
}
