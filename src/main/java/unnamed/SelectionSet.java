/*
 * Parcelable value made of an item list, a flag and two optional strings. It has value equality
 * over all four fields and a static builder that merges the items of several ItemProviders into
 * one sorted list without duplicates.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public final class SelectionSet extends AbstractParcelable
{
  public static final Parcelable.Creator<SelectionSet> CREATOR;
  /**
   * Never null, as the constructor checks; the two strings may be null.
   */
  public final List items;
  public final boolean flag;
  public final String primaryValue;
  public final String secondaryValue;

  public SelectionSet(ArrayList items, boolean flag, String primaryValue, String secondaryValue)
  {
    Checks.checkNotNull(items);
    this.items = items;
    this.flag = flag;
    this.primaryValue = primaryValue;
    this.secondaryValue = secondaryValue;
  }

  /**
   * Items from every provider go into a TreeSet ordered by Comparators.ITEM_ORDER, so items that
   * compare equal keep only the first one seen, and the list comes out sorted. An empty list gives
   * no items, and both strings are null.
   */
  public static SelectionSet fromNames(List list, boolean flag)
  {
    TreeSet set = new TreeSet(Comparators.ITEM_ORDER);
    Iterator it = list.iterator();
    while (it.hasNext())
    {
      ItemProvider provider = (ItemProvider)it.next();
      Collections.addAll(set, provider.getItems());
    }
    return new SelectionSet(new ArrayList(set), flag, null, null);
  }

  @Override
  public final boolean equals(Object o)
  {
    if (o == null) {
      return false;
    }
    if (!(o instanceof SelectionSet))
      return false;
    SelectionSet selectionSet = (SelectionSet)o;
    return flag == selectionSet.flag && EqualsHelper.equal(items, selectionSet.items) && EqualsHelper.equal(primaryValue, selectionSet.primaryValue) && EqualsHelper.equal(secondaryValue, selectionSet.secondaryValue);
  }

  @Override
  public final int hashCode()
  {
    Object[] values = new Object[4];
    values[0] = flag;
    values[1] = items;
    values[2] = primaryValue;
    values[3] = secondaryValue;
    return Arrays.hashCode(values);
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    // Values are written as numbered fields 1 to 4 inside one object frame. The boolean gets an
    // explicit header of size 4 and is stored as int 1 or 0. Changing a number changes the parcel
    // layout.
    int start = ParcelWriter.beginObject(parcel, 20293);
    ParcelWriter.writeList(parcel, 1, items);
    ParcelWriter.writeHeader(parcel, 2, 4);
    parcel.writeInt(flag ? 1 : 0);
    ParcelWriter.writeString(parcel, 3, primaryValue);
    ParcelWriter.writeString(parcel, 4, secondaryValue);
    ParcelWriter.finishObject(parcel, start);
  }

  static
  {
    CREATOR = new ParcelCreator(8);
  }
}
