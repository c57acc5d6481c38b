/*
 * A mutable holder for a possibly null value, which RxJava 2 streams accept as an item even when
 * the value is null. The value setter changes this instance and returns it for chaining.
 */
package com.calrorel.rxandroid;

import io.reactivex.annotations.Nullable;

public class Optional<T> {

    private T mValue;

    public Optional(@Nullable T value) {
        mValue = value;
    }

    public Optional() {
        this(null);
    }

    public T value() {
        return mValue;
    }

    public Optional<T> value(@Nullable T value) {
        mValue = value;
        return this;
    }

    public boolean isNull() {
        return mValue == null;
    }

    public boolean isNotNull() {
        return !isNull();
    }
}
