package unnamed;

/**
 * The converter is created once, when this class is first initialized.
 */
public abstract class WebkitCompat {

    // Built once from the shared instance's webkit-to-compat converter.
    public static final ThrottledConverter converter = new ThrottledConverter(20, WebkitSupport.INSTANCE.getWebkitToCompatConverter());

}
