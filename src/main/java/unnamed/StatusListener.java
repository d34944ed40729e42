/*
 * Callback pair: one for a failure code, one for status changes.
 */
package unnamed;

public interface StatusListener
{

    void onFailure(int code);

    void onStatusChanged(int status);

}
