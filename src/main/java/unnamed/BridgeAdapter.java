/*
 * Concrete BridgeBase subclass; both constructors only forward to the superclass.
 */
package unnamed;

public class BridgeAdapter extends BridgeBase
{
  public BridgeAdapter()
  {
    super();
  }

  public BridgeAdapter(BridgeSource delegate)
  {
    super(delegate);
  }
}
