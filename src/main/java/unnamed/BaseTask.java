/*
 * Abstract task base that adds no members to AbstractTask.
 */
package unnamed;

public abstract class BaseTask extends AbstractTask {
}
