/*
 * Unchecked error for a URL launch made without a foreground activity, with the fixed code
 * NO_ACTIVITY.
 */
package unnamed;

public final class UrlLaunchException extends RuntimeException {
  public final String code;
  public final String message;

  public UrlLaunchException() {
    code = "NO_ACTIVITY";
    message = "Launching a URL requires a foreground activity.";
  }

  @Override
  public final String getMessage() {
    return message;
  }
}
