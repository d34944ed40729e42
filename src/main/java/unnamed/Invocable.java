/*
 * Declares apply, which takes a value and a coroutine continuation and returns an object.
 */
package unnamed;

public interface Invocable {
    Object apply(Object obj, CoroutineContinuation nextContinuation);
}
