package app.resource;

/** Gives a value on each call (ConstantDrawableHolder's interface). */
public interface Supplier<T> {
    T get();
}
