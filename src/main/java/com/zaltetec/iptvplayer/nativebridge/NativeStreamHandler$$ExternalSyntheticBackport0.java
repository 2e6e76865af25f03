/*
 * Declares an empty, final, package-level class that has no fields or methods.
 */
package com.zaltetec.iptvplayer.nativebridge;

public final class NativeStreamHandler$$ExternalSyntheticBackport0 {}
