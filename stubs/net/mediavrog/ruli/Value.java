// Replacement for the ruli rule library, which is not served: a value read at each evaluation.
package net.mediavrog.ruli;

public interface Value<T> {
    T get();
}
