package unnamed;

/** Holds the reply a ResultCallback received, for the thread waiting on its latch. */
public final class ResultHolder {
    public volatile Object value;
}
