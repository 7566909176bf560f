/*
 * Static helpers that give Android views frame-style geometry: placing a child at a rectangle with
 * resizing flags, reading and converting frames and points, simple rect arithmetic, and swapping
 * or removing views in their parent. addSubview and setViewFrame handle FrameLayout and
 * LinearLayout cases themselves and pass every other case to ViewUtils. The rect helpers build and
 * return new Rect or Point objects from float origin and size fields and leave their inputs
 * unchanged.
 */
package com.altero.pugpig.ui;

import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.util.PPColorUtils;

public class PPViewUtils {
	
	/**
	 * Bit flags combined with | into frameResizing; a set bit marks that margin or dimension as
	 * free to change when the parent resizes.
	 */
	public final static int FlexibleLeftMargin = 0x01;
	public final static int FlexibleWidth = 0x02;
	public final static int FlexibleRightMargin = 0x04;
	public final static int FlexibleTopMargin= 0x08;
	public final static int FlexibleHeight = 0x10;
	public final static int FlexibleBottomMargin = 0x20;
	
	public static void addSubview(ViewGroup parent, View child, Rect frame, int frameResizing) {
		addSubview(parent, child, frame, frameResizing, -1);
	}

	/**
	 * With a FrameLayout parent and any flag set, the vertical margin flags choose gravity (both
	 * give CENTER, top only gives BOTTOM, bottom only gives TOP, neither gives 0), and
	 * FlexibleWidth or FlexibleHeight give MATCH_PARENT instead of the frame size; the horizontal
	 * margin flags are not read here. A negative index appends the child at the end.
	 */
	public static void addSubview(ViewGroup parent, View child, Rect frame, int frameResizing, int index) {
		if (parent instanceof FrameLayout && frameResizing != 0) {
			int gravity = 0;
			if ((frameResizing & FlexibleTopMargin) != 0 && (frameResizing & FlexibleBottomMargin) != 0) {
				gravity = Gravity.CENTER;
			} else if ((frameResizing & FlexibleTopMargin) != 0) {
				gravity = Gravity.BOTTOM;
			} else if ((frameResizing & FlexibleBottomMargin) != 0) {
				gravity = Gravity.TOP;
			}
			int width = ((frameResizing & FlexibleWidth) != 0) ? FrameLayout.LayoutParams.MATCH_PARENT : (int)frame.size.width;
			int height = ((frameResizing & FlexibleHeight) != 0) ? FrameLayout.LayoutParams.MATCH_PARENT : (int)frame.size.height;
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, gravity);
			int left = (int)frame.origin.x;
			int top = (int)frame.origin.y;
			int right = left + (int)frame.size.width;
			int bottom = top + (int)frame.size.height;
			// Gives the child its frame bounds at once; e.g. origin (10,20) with size 100x50 lays
			// out at left 10, top 20, right 110, bottom 70.
			child.layout(left, top, right, bottom);
			if (index >= 0) {
				parent.addView(child, index, layoutParams);
			} else {
				parent.addView(child, layoutParams);
			}
		} else {
			ViewUtils.addSubview(parent, child, frame, frameResizing);
		}
	}
	
	/**
	 * Origin comes from the matrix translation and size from the view size times the scale; e.g. a
	 * 200x100 view scaled 0.5 and translated x by 30 gives Rect(30, ty, 100, 50).
	 */
	public static Rect bounds(View v) {		
		float[] matrix = new float[9];
		v.getMatrix().getValues(matrix);
		
		// Origin from the translation, size from the view size scaled by the matrix
		return new Rect(matrix[Matrix.MTRANS_X], matrix[Matrix.MTRANS_Y], v.getWidth()*matrix[Matrix.MSCALE_X], v.getHeight()*matrix[Matrix.MSCALE_Y]);
	}

	/**
	 * Only the difference in scroll offsets is applied, not the views' positions; e.g. from
	 * scrolled x 50, to scrolled x 20, p.x 10 gives 40.
	 */
	public static Point convertPoint(View from, Point p, View to) {
		return new Point(from.getScrollX()+p.x-to.getScrollX(), from.getScrollY()+p.y-to.getScrollY());
	}
	
	/**
	 * Same scroll-only shift as convertPoint for the origin; the size is copied unchanged.
	 */
	public static Rect convertRect(View from, Rect r, View to) {
		return new Rect(from.getScrollX()+r.origin.x-to.getScrollX(), from.getScrollY()+r.origin.y-to.getScrollY(), r.size.width, r.size.height);
	}
	
	public static Rect getViewFrame(View view) {
		return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	}

	/**
	 * Returns 1 when wider than tall, otherwise 2, so a square size counts as 2.
	 */
	public static int orientationForSize(Size size) {
		return (size.width > size.height) ? 1 : 2;
	}
	
	/**
	 * All edges are inclusive, so a point exactly on the right or bottom edge counts as inside.
	 */
	public static boolean rectContainsPoint(Rect rect, Point p) {
		return  rect.origin.x <= p.x && p.x <= rect.origin.x + rect.size.width &&
				rect.origin.y <= p.y && p.y <= rect.origin.y + rect.size.height;
	}
	
	/**
	 * Positive dx/dy shrink the rect on both sides, negative ones grow it; e.g. (0,0,100,50) inset
	 * by 10,5 gives (10,5,80,40).
	 */
	public static Rect rectInset(Rect r, float dx, float dy) {
		Rect inset = new Rect();
		inset.origin.x = r.origin.x + dx;
		inset.origin.y = r.origin.y + dy;
		inset.size.width = r.size.width - 2*dx;
		inset.size.height = r.size.height - 2*dy;
		return inset;
	}
	
	/**
	 * Checks each rect's top-left and bottom-right corners against the other rect with the
	 * inclusive edges of rectContainsPoint, so rects that only touch count as intersecting.
	 */
	public static boolean rectIntersectsRect(Rect r1, Rect r2) {
		return (rectContainsPoint(r1, r2.origin) ||
				rectContainsPoint(r1, new Point(r2.origin.x + r2.size.width, r2.origin.y + r2.size.height)) ||
				rectContainsPoint(r2, r1.origin) ||
				rectContainsPoint(r2, new Point(r1.origin.x + r1.size.width, r1.origin.y + r1.size.height)));
	}
	
	/**
	 * Origin is the smaller of the two origins and the size reaches the farther far edge; e.g.
	 * (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
	 */
	public static Rect rectUnion(Rect r1, Rect r2) {
		Rect r = new Rect();
		r.origin.x = (r1.origin.x < r2.origin.x) ? r1.origin.x : r2.origin.x;
		r.origin.y = (r1.origin.y < r2.origin.y) ? r1.origin.y : r2.origin.y;
		r.size.width = (r1.origin.x + r1.size.width > r2.origin.x + r2.size.width) ? r1.origin.x + r1.size.width - r.origin.x : r2.origin.x + r2.size.width - r.origin.x;
		r.size.height = (r1.origin.y + r1.size.height > r2.origin.y + r2.size.height) ? r1.origin.y + r1.size.height - r.origin.y : r2.origin.y + r2.size.height - r.origin.y;
		return r;
	}
	
	public static void removeFromSuperView(View v) {
		// A null view or one with no parent is ignored; the parent is cast to ViewGroup.
		ViewGroup parent = (v != null) ? (ViewGroup)v.getParent() : null;
		if (parent != null) parent.removeView(v);
	}
	
	/**
	 * newV goes in at oldV's child index so sibling order is kept; oldV must have a parent.
	 */
	private static void replaceView(View oldV, View newV) {
		ViewGroup parent = (ViewGroup)oldV.getParent();
		int index = parent.indexOfChild(oldV);
		parent.removeView(oldV);
		parent.addView(newV, index);
	}
	
	public static void replaceViewWithParams(View oldV, View newV) {
		if (oldV != null && newV != null) {
			// Id, tag and layout params are read before oldV is removed and copied onto newV
			// afterwards, so lookups by id or tag find the new view in the old one's place.
			ViewGroup.LayoutParams params = oldV.getLayoutParams();
			int id = oldV.getId();
			Object tag = oldV.getTag();
			replaceView(oldV, newV);
			newV.setId(id);
			newV.setTag(tag);
			newV.setLayoutParams(params);
		}
	}
	
	public static void setButtonEnabled(ImageView button, boolean enabled) {
		// Above API 15 setEnabled is used; older versions tint the drawable with the theme's
		// SecondaryColor through SRC_IN, at alpha 128 when disabled and 255 when enabled, and
		// toggle clickability instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			button.setEnabled(enabled);
		} else {
			if (!enabled) {
				button.getDrawable().setColorFilter(PPColorUtils.colorWithAlpha(PPTheme.currentTheme().colorForKey("SecondaryColor"), 128), PorterDuff.Mode.SRC_IN);
				button.setClickable(false);
			} else {
				button.getDrawable().setColorFilter(PPColorUtils.colorWithAlpha(PPTheme.currentTheme().colorForKey("SecondaryColor"), 255), PorterDuff.Mode.SRC_IN);
				button.setClickable(true);
			}
		}
	}
	
	/**
	 * Works through translation, so the center is measured from the view's layout origin, and the
	 * view must already have its width and height.
	 */
	public static void setCenter(View view, Point center) {
		if (view != null) {
			view.setTranslationX(center.x-view.getWidth()*0.5f);
			view.setTranslationY(center.y-view.getHeight()*0.5f);
		}
	}
	
	/**
	 * Size shrinks by the margin on each side; e.g. 300x200 with margin 10 gives 280x180 with 10px
	 * margins, and layout at 0,0 makes the new size visible from getWidth/getHeight at once.
	 */
	public static void setViewFrame(View view, float width, float height, float margin) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(width-2*margin), (int)(height-2*margin));
		layoutParams.setMargins((int)margin, (int)margin, (int)margin, (int)margin);
		view.setLayoutParams(layoutParams);
		view.layout(0, 0, layoutParams.width, layoutParams.height);
	}
	
	/**
	 * For LinearLayout params only the frame's size is used, with zero margin and the origin
	 * ignored; other params go to ViewUtils.
	 */
	public static void setViewFrame(View view, Rect frame) {
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			setViewFrame(view, frame.size.width, frame.size.height, 0);
		} else {
			ViewUtils.setViewFrame(view, frame);
		}
	}
	
}
