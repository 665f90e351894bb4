/*
 * Generic contract for a tree node with a parent link and a child list.
 */
package jp.wellavio.io_explorer;

import java.util.List;

public interface TreeNode<T>
{
	public void setParent(T parent);
	public T getParent();
	
	public T addChild(T child, boolean insertFront);
	public void removeChild(T child);
	public List<T> getChildren();
}
