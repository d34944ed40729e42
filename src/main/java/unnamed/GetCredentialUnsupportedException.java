/*
 * Signals an unsupported get-credential request by passing the message and a fixed credential type
 * string to the superclass.
 */
package unnamed;

public final class GetCredentialUnsupportedException extends d30 {
   public GetCredentialUnsupportedException(CharSequence errorMessage) {
      super(errorMessage, "androidx.credentials.TYPE_GET_CREDENTIAL_UNSUPPORTED_EXCEPTION");
   }
}
