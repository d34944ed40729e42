/*
 * Provides one binary fold step, chosen by kind: joining text, merging context elements, counting,
 * or passing the accumulator through. Each kind casts acc and element to the types it expects, so
 * a mismatched pairing throws ClassCastException.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

public final class FoldOperation implements Function2 {
    public final int kind;

    public FoldOperation(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object acc, Object element) {
        switch (this.kind) {
            case 0: {
                String text = (String) acc;
                // Joins with a comma: acc empty and element a gives a, then acc a and element b
                // gives a, b.
                return text.length() == 0 ? element.toString() : text + ", " + element;
            }
            case 1: {
                CallContext context = (CallContext) acc;
                ContextElement contextElement = (ContextElement) element;
                CallContext combined = contextElement;
                // Removing the element's key first means a repeated key is replaced, not
                // duplicated.
                CallContext rest = context.minus(contextElement.getKey());
                EmptyContext empty = EmptyContext.INSTANCE;
                // If nothing else remains, the element alone is the result.
                if (rest != empty) {
                    // keep the interceptor outermost so it is found quickly
                    ContextKey key = ContextKey.KEY;
                    ContextElementValue interceptor = (ContextElementValue) rest.get(key);
                    // With no interceptor the result is Joined(element, rest); with only the
                    // interceptor left it is Joined(interceptor, element); otherwise it is
                    // Joined(interceptor, Joined(element, left)).
                    if (interceptor == null) {
                        combined = new JoinedContext(contextElement, rest);
                    } else {
                        CallContext left = rest.minus(key);
                        if (left == empty) {
                            combined = new JoinedContext(interceptor, combined);
                        } else {
                            combined = new JoinedContext(interceptor, new JoinedContext(contextElement, left));
                        }
                    }
                }
                return combined;
            }
            case 2:
                return ((CallContext) acc).plus((ContextElement) element);
            case 3:
                return ((CallContext) acc).plus((ContextElement) element);
            case 4:
                return (Boolean) acc;
            case 5:
                // Counts elements: each step adds one to the Integer accumulator.
                return (Integer) acc + 1;
            case 6:
                return acc;
            case 7:
                // Returns null; a non-null accumulator first triggers AssertionHelper.fail.
                if (acc != null) {
                    AssertionHelper.fail();
                }
                return null;
            default:
                return (ContextState) acc;
        }
    }
}
