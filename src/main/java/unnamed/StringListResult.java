/*
 * Value holder pairing a JSON-encoded string with its list type, with equality, hashing and text
 * all built from both fields.
 */
package unnamed;

public final class StringListResult {
    public final String jsonEncodedValue;
    public final StringListType type;

    public StringListResult(String jsonEncodedValue, StringListType type) {
        this.jsonEncodedValue = jsonEncodedValue;
        this.type = type;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality requires the exact class, then compares both fields through
        // ObjectUtils.areEqual.
        return obj != null && obj.getClass().equals(StringListResult.class) && (this == obj || (ObjectUtils.areEqual(this.jsonEncodedValue, ((StringListResult) obj).jsonEncodedValue) && ObjectUtils.areEqual(this.type, ((StringListResult) obj).type)));
    }

    @Override
    public final int hashCode() {
        // The hash is (classHash * 31 + hash(json)) * 31 + hash(type), so equal objects hash
        // alike.
        int hash = ((StringListResult.class.hashCode() * 31) + ObjectUtils.hashOf(this.jsonEncodedValue)) * 31;
        return hash + ObjectUtils.hashOf(this.type);
    }

    @Override
    public final String toString() {
        return "StringListResult(jsonEncodedValue=" + this.jsonEncodedValue + ", type=" + this.type + ")";
    }
}
