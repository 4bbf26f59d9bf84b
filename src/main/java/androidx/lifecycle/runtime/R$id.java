/*
 * Holds one resource ID constant, view_tree_lifecycle_owner, as a static int field.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static int view_tree_lifecycle_owner = 0x7f06005c;
}
