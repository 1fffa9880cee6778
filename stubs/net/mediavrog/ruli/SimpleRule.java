// Replacement for the ruli rule library, which is not served: compares two Comparable values.
package net.mediavrog.ruli;

public class SimpleRule<T extends Comparable<T>> implements Rule {

    public enum Comparator {
        EQ,
        LT,
        GT,
        LT_EQ
    }

    private final Value<T> mLeft;
    private final Comparator mComparator;
    private final Value<T> mRight;

    public SimpleRule(T left, Comparator comparator, T right) {
        this(left, comparator, constant(right));
    }

    public SimpleRule(T left, Comparator comparator, Value<T> right) {
        mLeft = constant(left);
        mComparator = comparator;
        mRight = right;
    }

    private static <T> Value<T> constant(final T value) {
        return new Value<T>() {
            @Override
            public T get() {
                return value;
            }
        };
    }

    @Override
    public boolean evaluate() {
        int result = mLeft.get().compareTo(mRight.get());
        switch (mComparator) {
            case EQ:
                return result == 0;
            case LT:
                return result < 0;
            case GT:
                return result > 0;
            default:
                return result <= 0;
        }
    }
}
