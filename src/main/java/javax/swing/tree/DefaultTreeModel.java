/*
 * Holds the root node given at construction and returns it on request.
 */
package javax.swing.tree;

public class DefaultTreeModel
{

    protected TreeNode root;

    public DefaultTreeModel(TreeNode root)
    {
        this.root = root;
    }

    public Object getRoot()
    {
        return root;
    }
}
