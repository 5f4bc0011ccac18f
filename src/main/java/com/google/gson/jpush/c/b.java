/*
 * Remaps a reader's pending state code. A reader of type h handles this through its own o(). For
 * any other reader, the pending code in i is computed first through access$1200 when it is 0, then
 * 13 becomes 9, 12 becomes 8 and 14 becomes 10. Any other code throws IllegalStateException with a
 * message built from the four strings in z and details taken from the reader.
 */
package com.google.gson.jpush.c;

import com.google.gson.jpush.a.a.h;
import com.google.gson.jpush.a.u;

final class b extends u
{

    b()
    {
    }

    @Override
    public final void a(a in)
    {
        if (in instanceof h)
        {
            ((h) in).o();
            return;
        }
        int p = in.i;
        // 0 means no code is pending yet, so it is computed before the comparisons.
        if (p == 0)
            p = a.access$1200(in);
        // This branch does not return early like the other two, but nothing follows the if, so the
        // effect is the same.
        if (p == 13)
        {
            in.i = 9;
        } else
        {
            if (p == 12)
            {
                in.i = 8;
                return;
            }
            if (p == 14)
            {
                in.i = 10;
                return;
            } else
            {
                // The message interleaves z[3], z[0], z[2] and z[1] with the reader's f(),
                // access$1300, u() and q() results, in that order.
                throw new IllegalStateException(z[3] + in.f() + z[0] + a.access$1300(in) + z[2] + in.u() + z[1] + in.q());
            }
        }
    }

    private static final String z[];

    static
    {
        String as[] = new String[4];
        String s = "";
        // j drives a small state machine. -1 stores slot 0, and 0, 1 and 2 then store slots 1, 2
        // and 3. Case 2 breaks out, so exactly four strings are stored.
        int j = -1;
        int i = 0;
        while (true)
        {
            char data[] = s.toCharArray();
            int length = data.length;
            int k = 0;
            // a one-char string gets its char decoded before the length check; an empty one is left as is
            boolean decode = length == 1;
            while (true)
            {
                // Each pass XORs one char with the key picked by k modulo 5, then the length check
                // decides whether another char follows.
                if (decode)
                {
                    int key;
                    switch (k % 5)
                    {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 87;
                        break;
                    case 2:
                        key = 32;
                        break;
                    case 3:
                        key = 97;
                        break;
                    default:
                        key = 89;
                        break;
                    }
                    data[k] = (char) (key ^ data[k]);
                    k++;
                    decode = false;
                    continue;
                }
                if (length <= k)
                    break;
                decode = true;
            }
            String s1 = (new String(data)).intern();
            switch (j)
            {
            default:
                as[i] = s1;
                j = 0;
                s = "";
                i = 1;
                continue;

            case 0:
                as[i] = s1;
                j = 1;
                s = "";
                i = 2;
                continue;

            case 1:
                as[i] = s1;
                j = 2;
                s = "";
                i = 3;
                continue;

            case 2:
                as[i] = s1;
                break;
            }
            break;
        }
        z = as;
    }
}
