package com.yk.ysqxxw;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
