/*
 * A tree node whose children, parent and user object can be changed. DefaultMutableTreeNode
 * keeps both sides of a parent link in step through these members.
 */
package javax.swing.tree;

public interface MutableTreeNode extends TreeNode
{
    void insert(MutableTreeNode child, int index);

    void remove(int index);

    void remove(MutableTreeNode node);

    void setUserObject(Object object);

    void removeFromParent();

    void setParent(MutableTreeNode newParent);
}
