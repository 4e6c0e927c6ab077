/*
 * Stand-in for com.gu:option's UnitFunction (not served): a function returning nothing, called by
 * Option.foreach.
 */
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
