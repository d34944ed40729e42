/*
 * Forwards values to upstream, reshaped according to kind.
 */
package unnamed

class DataStoreMapper(val upstream: Invocable, val kind: Int) : Invocable {
    // Kind 0 forwards the stored value, any other kind forwards the snapshot's keys
    override suspend fun apply(value: Any?) {
        if (kind == 0) {
            // A value that is not a StoreState fails the cast; a failed state rethrows its error,
            // and uninitialized or closed states raise IllegalStateException.
            when (val data = value as StoreState) {
                is FailedState -> throw data.error
                is DataState -> upstream.apply(data.value)
                is UninitializedState,
                is ClosedState -> {
                    error(
                        "This is a bug in DataStore. Please file a bug at: " +
                            "https://issuetracker.google.com/issues/new?component=907884&template=1466542"
                    )
                }
            }
        } else upstream.apply((value as PreferenceSnapshot).asMap().keys)
    }
}
