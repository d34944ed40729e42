/*
 * A single predicate that reports whether a candidate matches.
 */
package unnamed;

public interface EventFilter {
  public boolean matches(Candidate entity);
}
