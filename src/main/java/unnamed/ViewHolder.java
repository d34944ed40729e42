/*
 * Declares a final subclass of ViewHolderBase that adds no members.
 */
package unnamed;

public final class ViewHolder extends ViewHolderBase {
}
