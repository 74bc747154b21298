package resources2;

/**
 * Class containing unique value for resource id.
 */
public final class ResourceIdTwo {
  /**
   * A compile-time constant, so code using it keeps the inlined value until recompiled.
   */
  public static final int value = 0x7f0600ac;
}
