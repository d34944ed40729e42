package unnamed;

import android.app.Person;

/** The person a call notification is about (androidx Person): only the name is used. */
public final class PersonBuilder {
    public CharSequence name;

    /** The platform Person (API 28 and later). */
    public Person toPerson() {
        return new Person.Builder().setName(name).build();
    }
}
