/*
 * An immutable event value made of a required payload, a priority and optional product data.
 */
package unnamed;

public final class EventRecord {

    public final Object payload;

    public final Priority priority;

    public final ProductData productData;

    /**
     * A null payload fails at once, so equals and hashCode can dereference it without checks.
     */
    public EventRecord(Object payload, Priority priority, ProductData productData) {
        if (payload == null) {
            Preconditions.failNull("Null payload");
            throw null;
        }
        this.payload = payload;
        this.priority = priority;
        this.productData = productData;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof EventRecord) {
            EventRecord other = (EventRecord) o;
            // productData is compared null-safely; two records with null product data are equal
            // when payload and priority match.
            return this.payload.equals(other.payload) && this.priority.equals(other.priority) && (this.productData == null ? other.productData == null : this.productData.equals(other.productData));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes each field with multiplier 1000003, and null productData contributes 0. This keeps
        // the hash consistent with equals.
        int hashCode = (((1000003 * 1000003) ^ this.payload.hashCode()) * 1000003) ^ this.priority.hashCode();
        ProductData productData = this.productData;
        return (productData == null ? 0 : productData.hashCode()) ^ (hashCode * 1000003);
    }

    @Override
    public final String toString() {
        return "Event{code=null, payload=" + this.payload + ", priority=" + this.priority + ", productData=" + this.productData + "}";
    }
}
