package app.nullsafe;

import java.io.EOFException;

import x4.f_2;
import x4.i_2;
import x4.k_2;
import x4.o_2;

/**
 * Wraps a delegate adapter and handles null values itself, passing every other value to the delegate.
 */
public final class NullSafeAdapter extends f_2 {
    private final f_2 delegate;

    public NullSafeAdapter(f_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object b(k_2 reader) throws EOFException, i_2 {
        // When the next token is NULL the delegate is never called, so the delegate does not have
        // to handle null input.
        if (reader.q() == k_2.b_2.NULL) {
            return reader.n();
        }
        return delegate.b(reader);
    }

    @Override
    public void g(o_2 writer, Object value) {
        // The delegate only ever receives non-null values, because null is written here instead.
        if (value == null) {
            writer.i();
        } else {
            delegate.g(writer, value);
        }
    }

    @Override
    public String toString() {
        return delegate + ".nullSafe()";
    }
}
