package resources;

/**
 * Layout resource ids the code reads by name.
 */
public final class LayoutIds {
}
