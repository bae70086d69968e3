/*
 * Holds one mutable static int identifier under a fixed name.
 */
package app.resources2;

public abstract class ResourceIds {
  public static int view_tree_view_model_store_owner = 2131362585;
}
