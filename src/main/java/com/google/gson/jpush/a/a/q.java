/*
 * Builds a reflective adapter for any non-primitive type. The public a(context, type) gets an
 * object constructor from constructorConstructor and a map from JSON name to bound field, and
 * wraps both in an s. The map comes from walking the raw class and each superclass up to Object.
 * Each declared field that the excluder allows in at least one direction is bound under its
 * primary name and any alternate names. A name bound twice throws. access$800 picks the adapter
 * for one field, preferring one obtained through annotation b.
 */
package com.google.gson.jpush.a.a;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class q implements com.google.gson.jpush.am
{

    final com.google.gson.jpush.a.f constructorConstructor;
    private final com.google.gson.jpush.j fieldNamingPolicy;
    private final com.google.gson.jpush.a.s excluder;

    public q(com.google.gson.jpush.a.f constructorConstructor, com.google.gson.jpush.j fieldNamingPolicy, com.google.gson.jpush.a.s excluder)
    {
        this.constructorConstructor = constructorConstructor;
        this.fieldNamingPolicy = fieldNamingPolicy;
        this.excluder = excluder;
    }

    /**
     * Returns the adapter from g.a when the field carries annotation b and g.a yields a non-null
     * one. Otherwise, including when g.a returns null, it falls back to whatever the context
     * supplies for the field's type.
     */
    static com.google.gson.jpush.al access$800(q factory, com.google.gson.jpush.k context, Field field, com.google.gson.jpush.b.a fieldType)
    {
        com.google.gson.jpush.annotations.b annotation = field.getAnnotation(com.google.gson.jpush.annotations.b.class);
        com.google.gson.jpush.al adapter;
        if (annotation != null)
        {
            adapter = g.a(factory.constructorConstructor, context, fieldType, annotation);
            if (adapter != null)
                return adapter;
        }
        adapter = context.a(fieldType);
        return adapter;
    }

    // true when the excluder lets the field through for the given direction
    private boolean a(Field f, boolean serialize)
    {
        // Both the field's declared class and the field itself must pass, so either check alone
        // can exclude the field for that direction.
        return !excluder.a(f.getType(), serialize) && !excluder.a(f, serialize);
    }

    /**
     * Without annotation c the naming policy gives the single name. With it, the list starts with
     * the annotation's primary name and then its alternates in order, so index 0 is the primary
     * name in both cases.
     */
    private List<String> a(Field f)
    {
        com.google.gson.jpush.annotations.c annotation = f.getAnnotation(com.google.gson.jpush.annotations.c.class);
        List<String> fieldNames = new LinkedList<String>();

        if (annotation == null)
        {
            fieldNames.add(fieldNamingPolicy.a(f));
        }
        else
        {
            fieldNames.add(annotation.a());
            String alternates[] = annotation.b();
            for (String alternate : alternates)
                fieldNames.add(alternate);

        }
        return fieldNames;
    }

    /**
     * Interfaces get an empty map because they have no instance fields to bind. Insertion order is
     * kept, so subclass fields come before superclass fields, and each class's fields follow the
     * order getDeclaredFields returns.
     */
    private Map<String, t> a(com.google.gson.jpush.k context, com.google.gson.jpush.b.a type, Class raw)
    {
        Map<String, t> result;

        result = new LinkedHashMap<String, t>();
        if (!raw.isInterface())
        {
            // Saved from the starting type for the duplicate-name message, because type is
            // reassigned as the walk climbs.
            Type declaredType = type.b();
            // After each class, type becomes a token for b.a applied to the current type, raw and
            // raw's generic superclass, and raw becomes that token's raw class. The walk ends once
            // raw reaches Object.
            for (; raw != Object.class; type = com.google.gson.jpush.b.a.a(com.google.gson.jpush.a.b.a(type.b(), raw, raw.getGenericSuperclass())), raw = type.a())
            {
                Field fields[] = raw.getDeclaredFields();
                int fieldCount = fields.length;
                String name;
                t previous;
                for (int index = 0; index < fieldCount; index++)
                {
                    Field field = fields[index];
                    boolean serialize = a(field, true);
                    boolean deserialize = a(field, false);
                    // A field excluded in both directions is skipped entirely and is never made
                    // accessible.
                    if (!serialize && !deserialize)
                        continue;
                    // Lets private fields be read and set reflectively later through the bound
                    // field.
                    field.setAccessible(true);
                    Type fieldType = com.google.gson.jpush.a.b.a(type.b(), raw, field.getGenericType());
                    List<String> fieldNames = a(field);
                    // Holds the first existing entry displaced by any of this field's names, so
                    // the clash is reported once after all names are bound.
                    previous = null;
                    for (int i = 0; i < fieldNames.size(); i++)
                    {
                        name = fieldNames.get(i);
                        // Only the primary name serializes. For example, primary "id" with
                        // alternate "ID" binds "id" with serialize as computed and "ID" with
                        // serialize false, and both keep the computed deserialize.
                        if (i != 0)
                            serialize = false;
                        com.google.gson.jpush.b.a fieldTypeToken = com.google.gson.jpush.b.a.a(fieldType);
                        t boundField = new r(this, name, serialize, deserialize, context, field, fieldTypeToken, com.google.gson.jpush.a.af.a(fieldTypeToken.a()));
                        t replaced = result.put(name, boundField);
                        if (previous == null)
                            previous = replaced;
                    }
                    // A clash on any name throws here, including a superclass field that reuses a
                    // name already taken by a subclass field. The message joins the declared type,
                    // z and the earlier field's g.
                    if (previous != null)
                        throw new IllegalArgumentException(declaredType + z + previous.g);
                }

            }

        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> com.google.gson.jpush.al<T> a(com.google.gson.jpush.k context, com.google.gson.jpush.b.a<T> type)
    {
        Class raw = type.a();

        // Primitive classes such as int.class are not assignable to Object, so this factory
        // declines them by returning null.
        if (!Object.class.isAssignableFrom(raw))
            return null;
        com.google.gson.jpush.a.ae constructor = constructorConstructor.a(type);
        return new s<T>(constructor, a(context, type, raw), (byte) 0);
    }

    private static final String z;

    /**
     * Runs once at class load. z is read only in the duplicate-name message.
     */
    static
    {
        char data[] = "".toCharArray();
        int length = data.length;
        int i = 0;
        // each char is XORed with a repeating five-value key
        if (length == 1 || length > i)
        {
            do
            {
                int key;
                switch (i % 5)
                {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 5;
                    break;
                }
                data[i] = (char) (key ^ data[i]);
                i++;
            } while (length > i);
        }
        z = (new String(data)).intern();
    }
}
