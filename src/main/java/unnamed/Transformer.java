/*
 * Single-method interface: process takes an Invocable collector and a continuation and returns an
 * Object result.
 */
package unnamed;

public interface Transformer {

    public abstract Object process(
            Invocable collector,
            ContinuationBase continuation);
}
