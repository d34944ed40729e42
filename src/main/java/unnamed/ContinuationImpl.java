/*
 * Carries resume state for DataStoreMapper.apply: invokeSuspend saves the incoming result, sets
 * the sign bit of label, and calls owner.apply again with this continuation as its second
 * argument.
 */
package unnamed;

public final class ContinuationImpl extends ContinuationBase {
    public final DataStoreMapper owner;
    public int label;
    public Object result;

    public ContinuationImpl(DataStoreMapper dataStoreMapper, CoroutineContinuation coroutineContinuation) {
        super(coroutineContinuation);
        this.owner = dataStoreMapper;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.apply(null, this);
    }
}
