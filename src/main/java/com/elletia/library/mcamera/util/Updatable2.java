package com.elletia.library.mcamera.util;

/**
 * Each call gets a pair of values instead of one. A Java interface, like {@link Updatable}.
 */
public interface Updatable2<T, E> {
    void update(T t, E e);
}
