package com.dravovik.lib;

/**
 * 自动生成的，用于标记Build类型等
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
