/*
 * Holds one non-null drawable and returns a new drawable built from its constant state on each
 * get, so callers never share the held instance.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import java.util.Objects;

import app.resource.Supplier;

public abstract class ConstantDrawableHolder<T extends Drawable> implements Supplier<T> {

    protected final T drawable;

    public ConstantDrawableHolder(T drawable){
        Objects.requireNonNull(drawable,"Drawable must not be null!");
        this.drawable = drawable;
    }

    @Override
    public final T get() {
        return (T) drawable.getConstantState().newDrawable();
    }
}
