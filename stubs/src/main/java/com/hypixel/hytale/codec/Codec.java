// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.codec;

/** Turns one value of a page's event data into a typed value. */
public interface Codec<T> {
    Codec<String> STRING = value -> value;

    T decode(String value);
}
