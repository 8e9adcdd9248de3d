package com.norlatix.common.base;

/** A screen that a {@link Presenter} drives through its own view interface. */
public interface IView {
}
