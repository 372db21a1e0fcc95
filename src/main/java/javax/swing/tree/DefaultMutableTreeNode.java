/*
 * Models one node of a tree that holds a user object, a parent link and an ordered list of
 * children. Insert and remove keep both sides in step: the child's parent field and the parent's
 * list. Navigation and traversal read other nodes only through the TreeNode interface.
 */
package javax.swing.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class DefaultMutableTreeNode implements MutableTreeNode
{

    protected MutableTreeNode parent;
    /**
     * List position is the child index used by insert, getChildAt and getIndex.
     */
    protected final List<TreeNode> kids = new ArrayList<TreeNode>();
    protected boolean allowsChildren = true;
    protected Object userObject;

    public DefaultMutableTreeNode(Object userObject) {
        this.userObject = userObject;
    }

    public DefaultMutableTreeNode() {
        this(null);
    }

    public void insert(MutableTreeNode newChild, int childIndex) {
        // Detaching first means a node never sits in two child lists. When the old parent is this
        // node, the later indices shift down by one.
        if (newChild.getParent() != null) {
            ((MutableTreeNode) newChild.getParent()).remove(newChild);
        }
        newChild.setParent(this);
        // childIndex must lie in 0..size after the detach, or ArrayList throws
        // IndexOutOfBoundsException.
        kids.add(childIndex, newChild);
    }

    public void remove(int childIndex) {
        ((MutableTreeNode) kids.remove(childIndex)).setParent(null);
    }

    public void remove(MutableTreeNode aChild) {
        // Does nothing when aChild is not a child of this node.
        int index = kids.indexOf(aChild);
        if (index >= 0) {
            remove(index);
        }
    }

    public void add(MutableTreeNode newChild) {
        // a child already here is detached first, so the count drops by one
        if (newChild.getParent() == this) {
            // With three children including newChild, the index is 3-1=2. The detach leaves two
            // children, so adding at 2 appends at the end.
            insert(newChild, getChildCount() - 1);
        } else {
            insert(newChild, getChildCount());
        }
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void removeFromParent() {
        if (parent != null) {
            // The parent's remove ends in remove(int), which clears this node's parent field.
            parent.remove(this);
        }
    }

    public void setParent(MutableTreeNode newParent) {
        parent = newParent;
    }

    public TreeNode getParent() {
        return parent;
    }

    public TreeNode getChildAt(int index) {
        return kids.get(index);
    }

    public int getChildCount() {
        return kids.size();
    }

    public int getIndex(TreeNode node) {
        return kids.indexOf(node);
    }

    public boolean getAllowsChildren() {
        return allowsChildren;
    }

    public boolean isLeaf() {
        // This depends only on having no children, not on allowsChildren.
        return kids.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    public Enumeration children() {
        // Copies the list first, so later inserts or removes do not change an enumeration already
        // handed out.
        return Collections.enumeration(new ArrayList(kids));
    }

    /**
     * Note this returns 0 for the root, 1 for the root's children, 2 for
     * the level below and so on.
     *
     * @return the level of this node in the tree (root == level 0)
     */
    public int getLevel() {
        // Adds one per ancestor while walking up the parent links.
        int count = 0;
        TreeNode node = parent;
        while (node != null) {
            count++;
            node = node.getParent();
        }
        return count;
    }

    public DefaultMutableTreeNode getPreviousSibling() {
        DefaultMutableTreeNode sibling = null;
        if (parent != null) {
            // An index of -1, not found, fails the test below, so null is returned.
            int index = parent.getIndex(this);
            if (index > 0) {
                sibling = (DefaultMutableTreeNode) parent.getChildAt(index - 1);
            }
        }
        return sibling;
    }

    public DefaultMutableTreeNode getNextSibling() {
        DefaultMutableTreeNode sibling = null;
        if (parent != null) {
            int index = parent.getIndex(this);
            if (index >= 0 && index + 1 < parent.getChildCount()) {
                sibling = (DefaultMutableTreeNode) parent.getChildAt(index + 1);
            }
        }
        return sibling;
    }

    public Enumeration preorderEnumeration() {
        ArrayList list = new ArrayList();
        walk(this, list);
        return Collections.enumeration(list);
    }

    private static void walk(TreeNode node, List list) {
        // Each node is added before its subtree. Recursion depth equals the tree's height.
        list.add(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            walk(node.getChildAt(i), list);
        }
    }

    @Override
    public String toString() {
        // A null user object prints as an empty string.
        return userObject == null ? "" : userObject.toString();
    }
}
