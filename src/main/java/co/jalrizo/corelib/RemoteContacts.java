/*
 * Shows the phone book's remote contacts as a list sorted by name, with a letter header row before
 * each initial. Typing a first-name prefix into an action-bar search view narrows the list, and
 * tapping a contact opens a detail screen with every number it has. Contacts come from the
 * SharedSettings phone book; RemoteContactsAdapter.SetupAdapter rebuilds the shared row list
 * mRemoteContacts with null header rows, and both getView and the item click listener index that
 * list by row position. onStart binds to BackgroundEngine and registers an end-of-call receiver,
 * while onStop saves the call log through the service, unbinds and unregisters; the options menu
 * tints an icon to show registration state.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class RemoteContacts extends ListFragment implements View.OnClickListener
{
    /**
     * Rows shown by the list, headers included: a null entry is a letter header row and any other
     * entry is a contact map. Only SetupAdapter refills it, and the adapter and the click listener
     * read it by the same list position, so a tapped position maps to the row drawn there.
     */
    private ArrayList<Object> mRemoteContacts = new ArrayList<> ();

    /**
     * Current adapter. Collapsing the search, resuming with a filter set and clearing the filter
     * each replace it with a new instance built from the full phone book; a non-empty filter
     * instead refills this same instance through filterList, so it must exist before the first
     * search.
     */
    private RemoteContactsAdapter mContactsAdapter;
    /**
     * Created lazily in onCreateView and onResume, and dropped in onPause until the next onResume.
     */
    private MakeCall makeCall_;

    /**
     * Set once the binding delivers the service's local binder and null until then; onStop checks
     * it before sending the save event, and the end-call receiver does nothing while it is null.
     */
    private BackgroundEngine mService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; the code here only
     * writes it.
     */
    boolean mBound = false;
    private SearchView mSearchView;
    /**
     * Lets SetupSearchView invalidate the options menu only on its first run. Invalidation
     * rebuilds the menu through onCreateOptionsMenu, which calls SetupSearchView again, so without
     * this flag every rebuild would request another one.
     */
    boolean searchInit_ = false;

    private static final String REMOTE_CONTACTS_TAG = "RemoteContacts";
    /**
     * Current search text, or null when there is none; onQueryTextChange maps empty text to null
     * so both "no text" states compare equal.
     */
    String mCurFilter;

    public static String mCallType;
    public static String mNum;

    private BroadcastReceiver mEndAppReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    };

    private SearchView.OnQueryTextListener mListener = new SearchView.OnQueryTextListener ()
    {
        @Override
        public boolean onQueryTextChange (String s)
        {
            try
            {
                // Called when the action bar search text has changed.  Update
                // the search filter and refilter the list.
                String newFilter = !TextUtils.isEmpty (s) ?
                    s : null;
                // Don't do anything if the filter hasn't actually changed.
                if (mCurFilter == null && newFilter == null)
                {
                    return true;
                }
                if (mCurFilter != null && mCurFilter.equals (newFilter))
                {
                    return true;
                }
                // Stored before filtering so the next keystroke compares against it. Typing "Jo"
                // after "J" refilters by "Jo"; deleting all the text passes null, and
                // FilterRemoteContacts then rebuilds the full list.
                mCurFilter = newFilter;
                FilterRemoteContacts (mCurFilter);
            }
            catch (Exception e)
            {
                // Any failure, such as filtering before an adapter exists, is only logged, and the
                // list keeps its previous rows.
                Log.v ("", "onQueryTextChange exception");
            }
            return true;
        }

        // Nothing extra happens on submit because the list is already filtered on every text
        // change.
        @Override
        public boolean onQueryTextSubmit (String s)
        {
            // Don't care about this.
            return true;
        }
    };

    private MenuItemCompat.OnActionExpandListener mExpandListener = new MenuItemCompat.OnActionExpandListener ()
    {
        @Override
        public boolean onMenuItemActionExpand (MenuItem item)
        {
            // Returning true lets the search field expand.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse (MenuItem item)
        {
            // Collapsing clears the filter and rebuilds the adapter from the whole phone book,
            // which SetupAdapter sorts in place; with no phone book list, the old rows stay.
            mCurFilter = null;
            SharedSettings settings = SharedSettings.Instance ();
            if (settings.GetPhoneBook ().remoteContacts != null)
            {
                mContactsAdapter = new RemoteContactsAdapter (settings.GetPhoneBook ().remoteContacts);
                setListAdapter (mContactsAdapter);
            }
            return true;
        }
    };

    @Override
    public void onPause ()
    {
        super.onPause ();
        Log.v (REMOTE_CONTACTS_TAG, "onPause");
        makeCall_ = null;
    }

    /**
     * Posts the delayed permission requests and the 2000 ms reset of callprogress.
     */
    private final Handler mHandler = new Handler ();

    /**
     * Sets the list adapter from the phone book, if it has a list, before returning the
     * empty_contacts layout, and turns on this fragment's options menu. Any exception makes it
     * return null.
     */
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        try
        {
            SharedSettings settings = SharedSettings.Instance ();
            if (makeCall_ == null)
                makeCall_ = new MakeCall ();

            if (settings.GetPhoneBook ().remoteContacts != null)
            {
                mContactsAdapter = new RemoteContactsAdapter (settings.GetPhoneBook ().remoteContacts);
                setListAdapter (mContactsAdapter);
            }
            setHasOptionsMenu (true);
            return inflater.inflate (R.layout.empty_contacts, null, false);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Asks for contact permissions and returns whether WRITE_CONTACTS was granted at the moment of
     * the call; the user's answer arrives later through the activity. A missing READ_CONTACTS asks
     * for both permissions at once, using request code 103 after a rationale toast and 102
     * otherwise. A missing WRITE_CONTACTS alone also asks for both, with code 103.
     */
    public boolean requestContactPermission ()
    {
        boolean havePermission = true;
        boolean readRequested = ContextCompat.checkSelfPermission (getActivity (),
            Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED;
        if (readRequested)
        {
            // When a rationale is due, the reason appears first as a centred long toast, and the
            // request follows 1000 ms later so the toast shows before the permission dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale (getActivity (),
                Manifest.permission.READ_CONTACTS))
            {
                Toast toast = Toast.makeText (getActivity (), getActivity ().getString (R.string.contacts_permission), Toast.LENGTH_LONG);
                toast.setGravity (Gravity.CENTER, 0, 0);
                toast.show ();
                mHandler.postDelayed (new Runnable ()
                {
                    public void run ()
                    {
                        try
                        {
                            // At this later point, failures such as having no attached activity
                            // are only printed.
                            ActivityCompat.requestPermissions (getActivity (),
                                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                                103);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace ();
                        }
                    }
                }, 1000);
            }
            else
            {
                ActivityCompat.requestPermissions (getActivity (),
                    new String[]{Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS},
                    102);
            }
        }

        if (ContextCompat.checkSelfPermission (getActivity (),
            Manifest.permission.WRITE_CONTACTS)
            != PackageManager.PERMISSION_GRANTED)
        {
            // A missing READ_CONTACTS has already asked for both above.
            if (!readRequested && ActivityCompat.shouldShowRequestPermissionRationale (getActivity (),
                Manifest.permission.WRITE_CONTACTS))
            {
                Toast toast = Toast.makeText (getActivity (), getActivity ().getString (R.string.contacts_permission), Toast.LENGTH_LONG);
                toast.setGravity (Gravity.CENTER, 0, 0);
                toast.show ();
                mHandler.postDelayed (new Runnable ()
                {
                    public void run ()
                    {
                        try
                        {
                            ActivityCompat.requestPermissions (getActivity (),
                                new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                                103);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace ();
                        }
                    }
                }, 1000);
            }
            else if (!readRequested)
            {
                ActivityCompat.requestPermissions (getActivity (),
                    new String[]{Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS},
                    103);
            }
            // Reached whenever WRITE_CONTACTS is missing, including when the request was already
            // sent above, so the result never reflects a grant made in answer to it.
            havePermission = false;
        }
        return havePermission;
    }

    /** The name a contact is filed under: FirstName, or LastName when FirstName is null or empty. */
    private static String SortName (HashMap<String, Object> contact)
    {
        String firstName = (String)contact.get ("FirstName");
        String lastName = (String)contact.get ("LastName");
        // Example: FirstName "" with LastName "Lee" gives "Lee"; both null gives "", which
        // SetupAdapter treats as a contact with no initial.
        return firstName != null && !firstName.equals ("") ? firstName : lastName != null ? lastName : "";
    }

    /** First and last name, leaving out a missing one. */
    private static String DisplayName (String firstName, String lastName)
    {
        // Example: ("Ann", null) builds "Ann " and trims to "Ann"; (null, null) gives "".
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim ();
    }

    /**
     * Static tap guard shared by every instance. A list tap sets it and the handler clears it 2000
     * ms later, so taps within that time open nothing.
     */
    public static boolean callprogress = false;

    /**
     * Binds and registers on every start, matching the unbind and unregister in onStop. If no
     * adapter has been set, the refresh below throws and is swallowed, but binding and
     * registration are already done by then.
     */
    public void onStart ()
    {
        super.onStart ();
        try
        {
            Intent intent = new Intent (getActivity (), BackgroundEngine.class);
            // Bound through the application context, and onStop unbinds through the same context,
            // because unbinding needs the context that bound. BIND_AUTO_CREATE starts the service
            // if it is not running.
            getActivity ().getApplicationContext ().bindService (intent, mConnection, Context.BIND_AUTO_CREATE);

            // register on hangup
            IntentFilter filter = new IntentFilter ();
            // The action is the package name with "END_CALL" appended directly, with no separator;
            // a sender must build the identical string.
            filter.addAction (getContext ().getPackageName () + "END_CALL");
            getActivity ().registerReceiver (mEndCallReceiver, filter);

            RemoteContactsAdapter adapter = (RemoteContactsAdapter)getListView ().getAdapter ();
            adapter.notifyDataSetChanged ();
            getListView ().invalidateViews ();
        }
        catch (Exception e)
        {
        }
    }

    public void onStop ()
    {
        super.onStop ();
        try
        {
            // Saves the call log through the service before unbinding, once the service is
            // connected. A connection still pending is unbound too.
            DBEvent dbevent = new DBEvent (EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_CALL_LOG);
            if (mService != null)
            {
                mService.SendDBEvent (dbevent);
            }

            // unbindService throws if no binding is registered, and because it shares one try
            // block with the unregister, an exception here skips the unregister below.
            getActivity ().getApplicationContext ().unbindService (mConnection);
            mBound = false;
            getActivity ().unregisterReceiver (mEndCallReceiver);
        }
        catch (Exception e)
        {
        }
    }

    private void EndActivity ()
    {
    }

    /**
     * On a hangup broadcast, refreshes the options menu once the service reports no calls left to
     * display. Before the service connects, mService is null and the exception is swallowed.
     */
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver ()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            try
            {
                if (mService.callLevelControl ().CallDisplayList ().size () == 0)
                {
                    getActivity ().invalidateOptionsMenu ();
                }
            }
            catch (Exception e)
            {
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName className,
            IBinder service)
        {
            try
            {
                // This cast holds only for the local binder that BackgroundEngine returns within
                // the same process.
                BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder)service;
                mService = binder.getService ();
                mBound = true;
                // Missed calls are cleared before UpdateNotification and CancelMissedNotif run, so
                // both see the cleared state.
                CallControl.ClearMissedCalls ();
                mService.UpdateNotification ();
                mService.CancelMissedNotif ();
                ActivityCompat.invalidateOptionsMenu (getActivity ());
                getActivity ().invalidateOptionsMenu ();
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            try
            {
                // Only the flag is reset; mService keeps the old reference.
                mBound = false;
            }
            catch (Exception e)
            {
            }
        }
    };

    /**
     * Hides the activity's floating action button while this list is showing, and rebuilds the
     * adapter from the full phone book when a filter is set.
     */
    public void onResume ()
    {
        super.onResume ();
        try
        {
            Log.v (REMOTE_CONTACTS_TAG, " History onResume");
            if (makeCall_ == null)
                makeCall_ = new MakeCall ();

            SharedSettings settings = SharedSettings.Instance ();
            getActivity ().invalidateOptionsMenu ();

            FloatingActionButton fab = (FloatingActionButton)getActivity ().findViewById (R.id.fab);
            if (fab != null)
            {
                fab.setVisibility (View.INVISIBLE);
            }

            // mCurFilter != "" compares references; because empty text is already stored as null,
            // the null check is the one that decides.
            if (mCurFilter != null && mCurFilter != "")
            {
                if (settings.GetPhoneBook ().remoteContacts != null)
                {
                    mContactsAdapter = new RemoteContactsAdapter (settings.GetPhoneBook ().remoteContacts);
                    setListAdapter (mContactsAdapter);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * Keeps contacts whose FirstName starts with the filter, ignoring case: "jo" keeps "John" and
     * "joanna" but not a contact that has only LastName "Jones". Null entries are skipped, and
     * matches go into a new list, so sorting them leaves the phone book order untouched. The
     * filtering branch reuses mContactsAdapter, while a null filter builds a fresh adapter from
     * the whole phone book; a missing phone book list throws to the caller.
     */
    private void FilterRemoteContacts (String filter)
    {
        SharedSettings settings = SharedSettings.Instance ();
        if (filter != null && filter != "")
        {
            ArrayList<Object> filteredContacts = new ArrayList<Object> ();
            for (Object obj : settings.GetPhoneBook ().remoteContacts)
            {
                if (obj != null)
                {
                    HashMap<String, Object> map = (HashMap<String, Object>)obj;
                    String firstname = (String)map.get ("FirstName");
                    if (firstname != null && firstname.toLowerCase ().startsWith (filter.toLowerCase ()))
                    {
                        filteredContacts.add (obj);
                    }
                }
            }
            mContactsAdapter.filterList (filteredContacts);
            setListAdapter (mContactsAdapter);
        }
        else
        {
            mContactsAdapter = new RemoteContactsAdapter (settings.GetPhoneBook ().remoteContacts);
            setListAdapter (mContactsAdapter);
        }
    }

    /**
     * Needs mSearchView already created, which onCreateOptionsMenu does just before calling it. It
     * attaches the query listener, tints the query text, hint and search icon with the theme
     * colour, then attaches the collapse listener. A failure at any step, such as a view id not
     * being found, silently skips the rest.
     */
    public void SetupSearchView (MenuItem searchmenu)
    {
        try
        {
            // Listen for search text changes
            mSearchView.setOnQueryTextListener (mListener);
            Config config = SharedSettings.Instance ().GetConfig ();
            // Always shown as an icon that expands into the search field when tapped.
            MenuItemCompat.setShowAsAction (searchmenu,
                MenuItem.SHOW_AS_ACTION_ALWAYS
                    | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            EditText searchEditText = (EditText)mSearchView
                .findViewById (androidx.appcompat.R.id.search_src_text);
            searchEditText.setTextColor (config.ThemeColor ());
            searchEditText.setHintTextColor (config.ThemeColor ());
            ImageView btnSearch = (ImageView)mSearchView
                .findViewById (androidx.appcompat.R.id.search_button);
            btnSearch.setColorFilter (config.ThemeColor (),
                PorterDuff.Mode.SRC_ATOP);
            MenuItemCompat.setOnActionExpandListener (searchmenu, mExpandListener);
            if (!searchInit_)
            {
                // refresh the options menu once
                getActivity ().invalidateOptionsMenu ();
                searchInit_ = true;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Clears the menu first so a rebuild never doubles its items, then inflates contactsmenu and
     * installs a new SearchView as the search item's action view. Every rebuild therefore creates
     * a new SearchView and sets it up again.
     */
    public void onCreateOptionsMenu (final Menu menu,
        MenuInflater inflater)
    {
        try
        {
            menu.clear ();
            ActionBar actionBar = ((AppCompatActivity)getActivity ())
                .getSupportActionBar ();
            Context context = actionBar.getThemedContext ();

            inflater.inflate (R.menu.contactsmenu, menu);
            MenuItem searchmenu = menu.findItem (R.id.search_menu);
            Config config = SharedSettings.Instance ().GetConfig ();
            Drawable search = getResources ().getDrawable (R.drawable.menu_search);
            search.setColorFilter (config.ThemeColor (), PorterDuff.Mode.SRC_IN);
            Drawable source = getResources ().getDrawable (R.drawable.menu_sources);
            source.setColorFilter (config.ThemeColor (), PorterDuff.Mode.SRC_IN);

            mSearchView = new SearchView (((AppCompatActivity)getActivity ())
                .getSupportActionBar ().getThemedContext ());
            MenuItemCompat.setActionView (searchmenu, mSearchView);
            SetupSearchView (searchmenu);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Hides the sources item when the remote phone book is disabled or, if it is enabled, when the
     * local phone book is hidden. It then tints the registration item: dark blue when the active
     * profile is registered and forwarding is on, dark green when registered without forwarding,
     * and red otherwise. mutate() keeps the tint from reaching other users of the same drawable. A
     * missing active profile or display state throws and leaves the icon unchanged.
     */
    public void onPrepareOptionsMenu (Menu menu)
    {
        try
        {
            Config config = SharedSettings.Instance ().GetConfig ();
            try
            {
                if (config.remotePhoneBookEnabled == false)
                {
                    MenuItem showhide = menu.findItem (R.id.sources_menu);
                    showhide.setVisible (false);
                }

                else if (config.showLocalPhoneBook == false)
                {
                    MenuItem showhide = menu.findItem (R.id.sources_menu);
                    showhide.setVisible (false);
                }
                if (config.themecolor == "")
                    getResources ().getColor (R.color.brandtext);
                else
                    Color.parseColor (config.themecolor);
            }
            catch (Exception e1)
            {
                getResources ().getColor (R.color.brandtext);
            }
            MenuItem regstate = menu.findItem (R.id.select_menu);
            Drawable regDrawable = regstate.getIcon ();
            SharedSettings settings = SharedSettings.Instance ();
            Profile profile = settings.ActiveProfile ();
            if (((AccountInfo)settings.DisplayState ()
                .get (profile.ProfileId)).state == RegistrationDisplayState.REGISTERED)
            {
                if (settings.UserPrefs ().enableForwarding)
                {
                    int blue = getResources ().getColor (R.color.darkblue);
                    regDrawable.mutate ().setColorFilter (blue, PorterDuff.Mode.SRC_IN);
                    regstate.setIcon (regDrawable);
                }
                else
                {
                    int green = getResources ().getColor (R.color.darkgreen);
                    regDrawable.mutate ()
                        .setColorFilter (green, PorterDuff.Mode.SRC_IN);
                    regstate.setIcon (regDrawable);
                }
            }
            else
            {
                regDrawable.mutate ()
                    .setColorFilter (Color.RED, PorterDuff.Mode.SRC_IN);
                regstate.setIcon (regDrawable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Only the sources item is handled here: it opens SelectContactSource as a dialog tagged with
     * the localized choose_contacts_source string, and returns true to consume the event. Every
     * other item returns false so the activity can handle it.
     */
    public boolean onOptionsItemSelected (final MenuItem item)
    {
        try
        {
            int itemId = item.getItemId ();
            if (itemId == R.id.sources_menu)
            {
                FragmentManager fm = getActivity ()
                    .getSupportFragmentManager ();
                String tag = getString (R.string.choose_contacts_source);
                SelectContactSource contactSources = SelectContactSource
                    .newInstance (tag);
                contactSources.show (fm, tag);
                return true;
            }
            if (itemId == R.id.back_to_call)
            {
                return false;
            }
            if (itemId == R.id.help_menu)
            {
                return false;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Styles the list once the activity exists and installs the tap handler that opens a contact's
     * details.
     */
    public void onActivityCreated (Bundle savedState)
    {
        super.onActivityCreated (savedState);
        Drawable divider = getResources ().getDrawable (R.drawable.list_divider);
        getListView ().setDivider (divider);
        getListView ().setDividerHeight (1);
        getListView ().setBackgroundColor (Color.WHITE);
        getListView ().setCacheColorHint (Color.WHITE);
        getListView ().setTextFilterEnabled (true);
        registerForContextMenu (getListView ());
        getListView ()
            .setOnItemClickListener (new AdapterView.OnItemClickListener ()
            {
                // Needs an active profile; without one, a toast explains that an account is
                // required.
                public void onItemClick (AdapterView<?> a, View v,
                    int position, long i)
                {
                    try
                    {
                        SharedSettings settings = SharedSettings.Instance ();
                        if (settings.ActiveProfile () != null)
                        {
                            if (RemoteContacts.callprogress == false)
                            {
                                // Set before anything else, even for a tap on a header row, so a
                                // second tap within the next 2000 ms is ignored.
                                RemoteContacts.callprogress = true;
                                mHandler.postDelayed (new Runnable ()
                                {
                                    public void run ()
                                    {
                                        Log.v (REMOTE_CONTACTS_TAG, "call progress = false");
                                        RemoteContacts.callprogress = false;
                                    }
                                }, 2000);
                                try
                                {
                                    // aNum and aType are parallel lists: entry i of aType names
                                    // the kind of entry i of aNum. Example: one HomeNumber and two
                                    // MobileNumber values give aNum [h, m1, m2] and aType [home,
                                    // mobile, mobile]. The order is fixed: home, mobile, work,
                                    // softphone, other.
                                    ArrayList<String> aNum = new ArrayList<> ();
                                    ArrayList<String> aType = new ArrayList<> ();
                                    // position counts header rows, the same numbering SetupAdapter
                                    // used; a header row holds null, so tapping it opens nothing.
                                    HashMap<String, Object> contact = (HashMap<String, Object>)mRemoteContacts.get (position);
                                    if (contact != null)
                                    {
                                        String firstName = (String)contact.get ("FirstName");
                                        String lastName = (String)contact.get ("LastName");
                                        String name = DisplayName (firstName, lastName);
                                        ArrayList<String> numbers = (ArrayList<String>)contact.get ("HomeNumber");
                                        if (numbers != null)
                                        {
                                            for (String number : numbers)
                                            {
                                                aNum.add (number);
                                                aType.add (getString (R.string.type_home));
                                            }
                                        }
                                        numbers = (ArrayList<String>)contact.get ("MobileNumber");
                                        if (numbers != null)
                                        {
                                            for (String number : numbers)
                                            {
                                                aNum.add (number);
                                                aType.add (getString (R.string.type_mobile));
                                            }
                                        }
                                        numbers = (ArrayList<String>)contact.get ("WorkNumber");
                                        if (numbers != null)
                                        {
                                            for (String number : numbers)
                                            {
                                                aNum.add (number);
                                                aType.add (getString (R.string.type_work));
                                            }
                                        }
                                        numbers = (ArrayList<String>)contact.get ("Softphone");
                                        if (numbers != null)
                                        {
                                            for (String number : numbers)
                                            {
                                                aNum.add (number);
                                                aType.add (getString (R.string.type_softphone));
                                            }
                                        }
                                        numbers = (ArrayList<String>)contact.get ("Other");
                                        if (numbers != null)
                                        {
                                            for (String number : numbers)
                                            {
                                                aNum.add (number);
                                                aType.add (getString (R.string.type_other));
                                            }
                                        }
                                        // Hides the soft keyboard raised by the search field
                                        // before leaving.
                                        InputMethodManager inputMethodManager = (InputMethodManager)getActivity ().getSystemService (Context.INPUT_METHOD_SERVICE);
                                        if (mSearchView != null)
                                            inputMethodManager.hideSoftInputFromWindow (mSearchView.getWindowToken (), 0);
                                        Intent intent = new Intent (getActivity (), ContactDetailActivity.class);
                                        // The name reaches ContactDetailActivity through its
                                        // static field, set before startActivity, while the
                                        // numbers and types travel in the intent.
                                        ContactDetailActivity.mCalledParty = name;
                                        ContactDetailActivity.mRemote = true;
                                        intent.putExtra ("number", aNum);
                                        intent.putExtra ("type", aType);
                                        intent.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity (intent);
                                        ListView listView = getListView ();
                                        listView.invalidateViews ();
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.v (REMOTE_CONTACTS_TAG, "Unknown exception");
                                }
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText (getActivity (), "SIP Account required to make calls. Please ensure you have at least one active SIP account", Toast.LENGTH_LONG);
                            toast.setGravity (Gravity.CENTER, 0, 0);
                            toast.show ();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
    }

    @Override
    public void onClick (View view)
    {
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy ();
    }

    /**
     * Adapter over mRemoteContacts with two row layouts. alphaIndexer maps an upper-case initial
     * to its header row, and positionIndexer maps that row back to the initial; SetupAdapter fills
     * both together, one entry per initial.
     */
    class RemoteContactsAdapter extends BaseAdapter
    {
        /**
         * List adapter
         **/
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_COUNT = 2;
        HashMap<String, Integer> alphaIndexer;
        HashMap<Integer, String> positionIndexer;
        /**
         * The initials present, in sorted order.
         */
        String[] sections;

        /**
         * Kept as the row view's tag so recycled rows carry it.
         */
        private class ViewHolder
        {
            public TextView name;
            public ImageView photo;
        }

        /**
         * Builds the rows at construction, so setListAdapter can follow straight away.
         */
        RemoteContactsAdapter (ArrayList<Object> remoteContacts)
        {
            SetupAdapter (remoteContacts);
        }

        /**
         * Reuses this instance: the rows are rebuilt from the filtered list and the list is told
         * to redraw.
         */
        public void filterList (ArrayList<Object> filteredContacts)
        {
            SetupAdapter (filteredContacts);
            notifyDataSetChanged ();
        }

        /**
         * Rebuilds the shared row list mRemoteContacts from scratch: sorts the given list in place
         * by the name each contact is filed under (SortName), ignoring case, then walks it and
         * inserts a null header row before the first contact of each upper-cased initial. When
         * the list passed in is the phone book's own remoteContacts, the phone book list itself
         * is left reordered.
         */
        public void SetupAdapter (ArrayList<Object> remoteContacts)
        {
            // Clearing first makes this a replacement rather than an append; the row list belongs
            // to the fragment, so every adapter instance writes the same list.
            mRemoteContacts.clear ();
            alphaIndexer = new HashMap<String, Integer> ();
            positionIndexer = new HashMap<Integer, String> ();
            int size = remoteContacts.size ();
            Collections.sort (remoteContacts, new Comparator<Object> ()
            {
                @Override
                public int compare (Object obj1, Object obj2)
                {
                    String sortName1 = "";
                    String sortName2 = "";
                    if (obj1 != null)
                    {
                        HashMap<String, Object> map1 = (HashMap<String, Object>)obj1;
                        sortName1 = SortName (map1);
                    }
                    if (obj2 != null)
                    {
                        HashMap<String, Object> map2 = (HashMap<String, Object>)obj2;
                        sortName2 = SortName (map2);
                    }
                    // Ignoring case, as the section letters are upper-cased.
                    return sortName1.compareToIgnoreCase (sortName2);
                }
            });
            // num tracks the row position in mRemoteContacts, headers included
            int num = 0;
            // Example: the sorted names "adam", "Bea", "bob" become rows [header A, adam, header
            // B, Bea, bob], with alphaIndexer {A=0, B=2} and positionIndexer {0=A, 2=B}. Sorting
            // without regard to case keeps "Bea" and "bob" together under one header.
            for (int i = 0; i < size; i++)
            {
                HashMap<String, Object> contact = (HashMap<String, Object>)remoteContacts.get (i);
                String name = SortName (contact);
                String letter = null;
                // The initial comes from the name the contact is sorted by. A contact with neither
                // name gets no row at all, so getCount can be smaller than the input size.
                if (!name.equals (""))
                {
                    letter = name.substring (0, 1);
                }
                if (letter != null)
                {
                    letter = letter.toUpperCase ();
                    // Add the number of the letter to the
                    // alphaIndexer
                    if (!alphaIndexer.containsKey (letter))
                    {
                        alphaIndexer.put (letter, num);
                        positionIndexer.put (num, letter);
                        mRemoteContacts.add (null);
                        num++;
                    }
                    mRemoteContacts.add (contact);
                    num++;
                }
            }
            // Set up the section position array
            Set<String> sectionLetters = alphaIndexer.keySet();
            // Sort the alphabets
            ArrayList<String> sectionList =
                new ArrayList<String> (sectionLetters);
            // The initials are already upper-cased, so plain string order sorts them
            // alphabetically.
            Collections.sort (sectionList);
            // Convert it to Objects
            Object[] sectionObjects = sectionList.toArray ();
            // Finally Convert it to Strings and store
            sections = new String[sectionObjects.length];
            for (int j = 0; j < sections.length; j++)
            {
                sections[j] = sectionObjects[j].toString ();
            }
        }

        @Override
        public int getCount ()
        {
            return mRemoteContacts.size ();
        }

        @Override
        public Object getItem (int position)
        {
            return mRemoteContacts.get (position);
        }

        @Override
        public long getItemId (int position)
        {
            return position;
        }

        /**
         * Treats its argument as a row position, not as a section index: it finds the initial
         * whose header sits at that row and returns that row, or 0 when the row is not a header.
         * With the rows above, 2 gives "B" and then 2, while 1 gives null and then 0.
         */
        public int getPositionForSection (int section)
        {
            if (alphaIndexer.get (positionIndexer.get (section)) == null)
                return 0;
            else
                return alphaIndexer.get (positionIndexer.get (section));
        }

        /**
         * A row is a header exactly when positionIndexer has an entry for it. The second test
         * agrees because both maps are filled together: row 2 maps to "B", whose header row is 2.
         * Every call is logged.
         */
        public int getItemViewType (int position)
        {
            int retVal = TYPE_NORMAL;
            try
            {
                Log.v (REMOTE_CONTACTS_TAG, "getItemViewType " + position);
                if (positionIndexer.get (position) != null
                    && position == getPositionForSection (position))//Explicity check if the view is header or not
                {
                    retVal = TYPE_HEADER;
                }
            }
            catch (Exception e)
            {
            }
            return retVal;
        }

        /**
         * Header rows show their initial from positionIndexer, and contact rows show DisplayName
         * of the map at that row. A recycled convertView can be reused as it is because
         * getViewTypeCount and getItemViewType make the list pass only a view of the same type.
         */
        @Override
        public View getView (final int position, View convertView,
            ViewGroup parent)
        {
            try
            {
                if (getItemViewType (position) == TYPE_HEADER)
                {
                    View rowview = convertView;
                    if (convertView == null)
                    {
                        LayoutInflater inflater = getActivity ().getLayoutInflater ();

                        rowview = inflater.inflate (R.layout.header, parent, false);
                    }
                    TextView header = (TextView)rowview.findViewById (R.id.header);
                    header.setText (positionIndexer.get (position));
                    return rowview;
                }
                else
                {
                    View rowview = null;
                    ViewHolder holder = null;
                    if (convertView == null)
                    {
                        LayoutInflater inflater = getActivity ()
                            .getLayoutInflater ();
                        rowview = inflater.inflate (R.layout.remote_contacts_row, parent, false);
                        holder = new ViewHolder ();
                        rowview.setTag (holder);
                    }
                    else
                    {
                        rowview = convertView;
                        holder = (ViewHolder)rowview.getTag ();
                    }
                    // Both holder views are looked up again on every call; the holder only stays
                    // attached as the row tag.
                    holder.photo = (ImageView)rowview.findViewById (R.id.remote_contact_photo);
                    holder.name = (TextView)rowview.findViewById (R.id.remote_contact_name);
                    HashMap<String, Object> contact = (HashMap<String, Object>)mRemoteContacts.get (position);
                    String firstName = (String)contact.get ("FirstName");
                    String lastName = (String)contact.get ("LastName");
                    holder.name.setText (DisplayName (firstName, lastName));
                    return rowview;
                }
            }
            catch (Exception e)
            {
            }
            // Reached only after an exception, returning the recycled view unchanged.
            return convertView;
        }

        /**
         * Must equal the number of distinct values getItemViewType returns, 0 and 1, so the list
         * recycles header rows and contact rows separately.
         */
        @Override
        public int getViewTypeCount ()
        {
            return TYPE_COUNT;
        }
    }

}
