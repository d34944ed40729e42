/*
 * The static initializer sets ZERO to 0 and computes several class-name strings. It builds a
 * StackTraceElement named _COROUTINE. plus CoroutineBoundaryMarker's simple name, at the
 * initializer's own file and line. It also resolves the canonical names of BaseContinuation and
 * StackTraceNames, using fixed kotlin coroutine names when a lookup fails.
 */
package unnamed;

public abstract class StackTraceNames {
  public static final int ZERO;

  static {
    ZERO = 0;
    Throwable throwable = new Exception();
    String simpleName = CoroutineBoundaryMarker.class.getSimpleName();
    StackTraceElement stackTraceElement = throwable.getStackTrace()[0];
    new StackTraceElement("_COROUTINE.".concat(simpleName), "_", stackTraceElement.getFileName(), stackTraceElement.getLineNumber());
    Object object;
    try {
      // A throwing lookup is wrapped in JsonParseError so the check below picks the fallback name.
      object = BaseContinuation.class.getCanonicalName();
    } catch (Throwable failure) {
      object = new JsonParseError(failure);
    } 
    if (BoxedResult.exceptionOrNull(object) != null)
      object = "kotlin.coroutines.jvm.internal.BaseContinuationImpl"; 
    String baseContinuationName = (String)object;
    try {
      object = StackTraceNames.class.getCanonicalName();
    } catch (Throwable failure) {
      object = new JsonParseError(failure);
    } 
    if (BoxedResult.exceptionOrNull(object) != null)
      object = "kotlinx.coroutines.internal.StackTraceRecoveryKt";
    String recoveryName = (String)object;
  }
}
