// Stand-in for the shaded JSON library (com.google.gson.jpush) that the push SDK carried: a type adapter.
package com.google.gson.jpush;

/**
 * Declares no read or write, unlike gson's TypeAdapter, where both are abstract.
 */
public abstract class al<T>
{
}
