// Stand-in for Fabric's Kit type (io.fabric.sdk.android.Kit): the kind of object Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
