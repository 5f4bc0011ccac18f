/*
 * Lets a view report whether it can currently be pulled down or pulled up.
 */
package com.yk.flash;

public interface Pullable {

    public boolean canPullDown();

    public boolean canPullUp();

}
