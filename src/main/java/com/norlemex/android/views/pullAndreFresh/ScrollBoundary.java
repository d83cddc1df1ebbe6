/*
 * Lets a scrollable view report whether it sits at its top or bottom edge.
 */
package com.norlemex.android.views.pullAndreFresh;

public interface ScrollBoundary {
	public boolean isAtTop();
	public boolean isAtBottom();
}
