/*
 * Runs one of three actions, chosen by an integer, when invoked as a Kotlin Function0 over a
 * single string. Action 0 reports whether a phone number is known. It first compares normalized
 * numbers against the Detail column of PersonDetail rows whose DetailType is 0 in the local
 * database, and then falls back to a contacts phone lookup. Action 1 pauses provisioning for the
 * number in NorveLixEngine. Any other action treats the string as a file path and starts a legacy
 * settings migration on it.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import co.jalrizo.sessioncloud.NorveLixEngine;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PhoneContactLookupTask implements Function0 {

   public final int action;
   public final String phoneNumber;


   /**
    * Defaults to action 1, which pauses provisioning for the given number.
    */
   public PhoneContactLookupTask(String phoneNumber) {
      this.action = 1;
      this.phoneNumber = phoneNumber;
   }

   public PhoneContactLookupTask(String phoneNumber, int action) {
      this.action = action;
      this.phoneNumber = phoneNumber;
   }

   @Override
   public final Object invoke() {
      Unit result = null;
      switch (this.action) {
         case 0: {
            String number = this.phoneNumber;
            String normalized = PhoneNumbers.normalize(number);
            boolean found = false;
            // A number that normalizes to an empty string skips both lookups, and the action
            // returns false.
            if (normalized.length() != 0) {
               boolean inDatabase;
               // Any failure while reading the local directory counts as "not found".
               try (SQLiteDatabase database = CallSettingsStore.openDatabase();
                    Cursor cursor = database.rawQuery("SELECT Detail FROM PersonDetail WHERE DetailType=0", null)) {
                  boolean matched = false;
                  // The loop stops at the first row whose normalized detail equals the target, so
                  // later rows are not read.
                  while (!matched && cursor.moveToNext()) {
                     String detail = cursor.getString(0);
                     // A null detail is normalized as an empty string instead of making normalize
                     // fail.
                     if (detail == null) {
                        detail = "";
                     }

                     matched = PhoneNumbers.normalize(detail).equals(normalized);
                  }

                  inDatabase = matched;
               } catch (Throwable e) {
                  inDatabase = false;
               }

               if (inDatabase) {
                  found = true;
               } else {
                  // Contacts are searched only when the local directory has no match and the
                  // contacts permission is granted.
                  Context context = CallSettingsStore.appContext;
                  if (context != null && ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                     boolean inContacts;
                     try (Cursor cursor = context.getContentResolver().query(
                             Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                             new String[]{"_id"}, null, null, null)) {
                        // A null cursor or an empty result counts as not found.
                        inContacts = cursor != null && cursor.moveToFirst();
                     } catch (Throwable e) {
                        inContacts = false;
                     }

                     found = inContacts;
                  }
               }
            }

            // This action returns a boxed Boolean, while the other actions return Unit or null.
            return found;
         }
         case 1:
            NorveLixEngine.pauseProvisioning(this.phoneNumber);
            result = Unit.INSTANCE;
            break;
         default:
            String path = this.phoneNumber;
            Context context = NorveLixEngine.appContext;
            if (context != null) {
               // Callback action 7 passes each migration result to NorveLixEngine.onFileResult.
               LegacySettingsMigrator.migrate(context, new File(path), new SessionActionCallback(7));
               result = Unit.INSTANCE;
            } else {
               Preconditions.illegalState("Required value was null.");
            }
      }

      // Null when no app context was available; otherwise Unit.INSTANCE.
      return result;
   }
}
