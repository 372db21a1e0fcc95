/*
 * The read side of a tree node: its parent, its children in order and whether it is a leaf.
 * DefaultMutableTreeNode walks other nodes only through these members.
 */
package javax.swing.tree;

import java.util.Enumeration;

public interface TreeNode
{
    TreeNode getChildAt(int childIndex);

    int getChildCount();

    TreeNode getParent();

    /** -1 when node is not a child of this node. */
    int getIndex(TreeNode node);

    boolean getAllowsChildren();

    boolean isLeaf();

    Enumeration children();
}
