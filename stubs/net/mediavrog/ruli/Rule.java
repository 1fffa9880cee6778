// Replacement for the ruli rule library, which is not served: a condition that holds or not.
package net.mediavrog.ruli;

public interface Rule {
    boolean evaluate();
}
