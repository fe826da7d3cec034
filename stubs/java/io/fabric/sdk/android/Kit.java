/** Stand-in for Fabric's kit type (Fabric is not served by any registry): what Fabric.with starts. */
package io.fabric.sdk.android;

/**
 * A component that Fabric.with starts. The stand-in kits need no start-up work.
 */
public abstract class Kit {
}
