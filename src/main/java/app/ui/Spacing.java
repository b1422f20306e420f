/*
 * Mutable four-side insets used for padding and margins. Only top and bottom have setters, so
 * clone is used before changing them, as CommandTile does.
 */
package app.ui;

import android.view.View;

public class Spacing implements Cloneable {
	private int left;
	private int top;
	private int right;
	private int bottom;
	
	public Spacing(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	@Override
	public Spacing clone() throws CloneNotSupportedException {
		// super.clone already copies the int fields, so the explicit copies repeat that.
		Spacing cloned = (Spacing)super.clone();
		
		cloned.left = left;
		cloned.top = top;
		cloned.right = right;
		cloned.bottom = bottom;
		
		return cloned;
	}
	
	public static void applyPadding(View view, Spacing padding) {
		view.setPadding(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom());
	}
	
	public int getBottom() {
		return bottom;
	}
	public int getLeft() {
		return left;
	}
	public int getRight() {
		return right;
	}
	public int getTop() {
		return top;
	}
	public void setBottom(int bottom) {
		this.bottom = bottom;
	}
	public void setTop(int top) {
		this.top = top;
	}
	
	/**
	 * Produces text such as "left=1 top=2 right=3 bottom=4".
	 */
	public String toString() {
		
		StringBuilder b = new StringBuilder();
		
		return b.append("left=").append(left).append(" ")
				.append("top=").append(top).append(" ")
				.append("right=").append(right).append(" ")
				.append("bottom=").append(bottom).toString();
	}
	
}
