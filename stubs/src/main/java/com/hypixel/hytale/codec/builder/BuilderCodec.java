// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Builds an object from event data: a new instance, then each present key through its setter. */
public final class BuilderCodec<T> {
    private final Supplier<T> constructor;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> constructor, List<Field<T, ?>> fields) {
        this.constructor = constructor;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) { return new Builder<>(constructor); }

    public T decode(Map<String, String> data) {
        T value = constructor.get();
        for (Field<T, ?> field : fields) field.read(value, data);
        return value;
    }

    private record Field<T, V>(KeyedCodec<V> codec, BiConsumer<T, V> setter) {
        void read(T target, Map<String, String> data) {
            String raw = data.get(codec.getKey());
            if (raw != null) setter.accept(target, codec.decode(raw));
        }
    }

    public static final class Builder<T> {
        private final Supplier<T> constructor;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> constructor) { this.constructor = constructor; }

        /** The getter is for encoding, which the stand-in never does. */
        public <V> FieldBuilder<T, V> append(KeyedCodec<V> codec, BiConsumer<T, V> setter, Function<T, V> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(constructor, List.copyOf(fields)); }
    }

    public static final class FieldBuilder<T, V> {
        private final Builder<T> owner;
        private final Field<T, V> field;

        private FieldBuilder(Builder<T> owner, Field<T, V> field) {
            this.owner = owner;
            this.field = field;
        }

        public Builder<T> add() {
            owner.fields.add(field);
            return owner;
        }
    }
}
