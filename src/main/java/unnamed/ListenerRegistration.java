/*
 * Links a listener to its registry so that it can later be removed through the Subscription
 * interface.
 */
package unnamed;

public final class ListenerRegistration implements Subscription {

    public final ListenerRegistry registry;
    public final RegistryListener listener;

    public ListenerRegistration(ListenerRegistry registry, RegistryListener listener) {

        this.registry = registry;
        this.listener = listener;
    }

    @Override
    public final void onDetach() {
    }

    @Override
    public final void unsubscribe() {

        // Removes only this listener from the registry's list.
        this.registry.listeners.remove(this.listener);
    }
}
