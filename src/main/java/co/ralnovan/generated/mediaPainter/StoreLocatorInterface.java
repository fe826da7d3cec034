/*
 * Create is a static native factory that takes a StoreLocatorDelegate and returns an object
 * exposing hideMap.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class StoreLocatorInterface {
    public abstract void hideMap();

    // abstract class static method
    public static native StoreLocatorInterface Create(StoreLocatorDelegate delegate);
}
