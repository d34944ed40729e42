/*
 * Runs a transform on a shared value under an async mutex, but only before initialization
 * completes. When the result differs, it writes it through the writer and then stores it, and the
 * current value is returned.
 */
package unnamed

class DataUpdater(
    @JvmField val lock: AsyncMutex,
    @JvmField val initState: InitState,
    @JvmField val dataRef: ValueRef,
    @JvmField val writer: DataWriter,
) {
    suspend fun updateData(transform: DataTransform): Any? {
        lock.lock()
        try {
            if (initState.initializationComplete) {
                throw IllegalStateException("InitializerApi.updateData should not be called after initialization is complete.")
            }
            val newData = transform.invoke(dataRef.value)
            // Only persist when the transform actually changed the data.
            if (!ObjectUtils.areEqual(newData, dataRef.value)) {
                // The write happens before dataRef is updated, so if the write throws, the old
                // value stays.
                writer.writeData(newData, false)
                dataRef.value = newData
            }
            return dataRef.value
        } finally {
            lock.unlock(null)
        }
    }
}
