package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Conceal's Entity (Conceal needs its native library, which is not available here):
 * a name that is bound into the encrypted data, so data only decrypts under the same name.
 */
public class Entity {

    private final byte[] bytes;

    private Entity(String name) {
        this.bytes = name.getBytes(StandardCharsets.UTF_8);
    }

    public static Entity create(String name) {
        return new Entity(name);
    }

    byte[] getBytes() {
        return bytes;
    }
}
