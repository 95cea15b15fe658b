package com.ralvirex.premium.taxipro.model.entities;

/**
 * A callback that receives one value.
 */
public interface Action<T> {
    void run(T value);
}
