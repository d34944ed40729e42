package unnamed;

/** A unit of engine work run by GuardedTask on the engine executor; invoke returns its result. */
public interface EngineWork {
    Object invoke();
}
