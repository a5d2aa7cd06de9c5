package com.elletia.library.mcamera.util;

/**
 * A Java interface, so Kotlin sees a platform type: implementations may take the value as
 * nullable or not, and a lambda can be passed wherever one is needed.
 */
public interface Updatable<T> {
    void update(T value);
}
