package app.util.functional;

/**
 * Declares a two-argument function over untyped objects returning an Object.
 */
public interface BinaryFunction {

    Object apply(Object a, Object b);

}
