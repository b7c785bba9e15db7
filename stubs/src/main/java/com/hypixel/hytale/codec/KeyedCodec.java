// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.codec;

/** A codec for the value stored under one key of the event data. */
public final class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    /** The stand-in decodes what is present and leaves a missing key at the object's default. */
    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() { return key; }

    public T decode(String value) { return codec.decode(value); }
}
