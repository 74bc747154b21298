/*
 * Shared defaults: null text and a boxed count of zero that is never null.
 */
package resources;

public final class DefaultValues {

    public static final String defaultText = null;

    public static final Integer defaultCount = 0;
}
