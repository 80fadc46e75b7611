// Stand-in for the Fabric SDK, which no registry serves: a component that Fabric.with starts.
package io.fabric.sdk.android;

/**
 * Declares none of the SDK's abstract methods.
 */
public abstract class Kit {
}
