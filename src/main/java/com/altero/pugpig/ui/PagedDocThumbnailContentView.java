/*
 * Draws the part of the thumbnail strip that falls inside this view's frame. It reads page size,
 * gap, padding, orientation and page count from its control and finds the pages that overlap the
 * frame. Each one's image, or a white rectangle when there is none, is painted shifted into view
 * coordinates. setControl must come before the first draw.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

class PagedDocThumbnailContentView extends View
{
    protected PagedDocThumbnailControl control;
	
	public PagedDocThumbnailContentView(Context context)
	{
		super(context);
	}
	
	public PagedDocThumbnailContentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PagedDocThumbnailContentView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	PagedDocThumbnailControl control()
	{
		return control;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Rect rect = new Rect(getLeft(), getTop(), getWidth(), getHeight());
		
		Size pageSize = control.pageSize(); 
		float x = rect.origin.x - control.horizontalPadding();
		float y = (rect.size.height - pageSize.height) / 2.0f;
		float width = pageSize.width + control.pageSeparation();
		int pageOrientation = control.pageOrientation(); 
		// getLeft is the frame's place along the strip. With pitch 120, left 500 and padding 200,
		// x is 300, so a 400-wide view draws pages 2 to 5, with page 2 at −60.
		int n1 = (int)Math.floor(x / width);
		int n2 = (int)Math.ceil((rect.size.width + x) / width);
		
		Rect imageRect = new Rect(0, y, pageSize.width, pageSize.height);
		Paint rectPaint = null;
		for (int n = n1; n < n2; ++n)
			if ((n >= 0) && (n < control.numberOfPages()))
			{
				imageRect.origin.x = n * width - x;
				Bitmap bitmap = control.imageForPageNumber(n, pageOrientation);
				
				if (bitmap != null)
					BitmapUtils.drawInRect(bitmap, imageRect, canvas);
				else
				{
					if (rectPaint == null)
					{
						rectPaint = new Paint();
						rectPaint.setARGB(255, 255, 255, 255);
					}
					
					canvas.drawRect(imageRect.origin.x, imageRect.origin.y, imageRect.origin.x + imageRect.size.width, imageRect.origin.y + imageRect.size.height, rectPaint);
				}
			}
	}
	
	void setControl(PagedDocThumbnailControl control)
	{
		this.control = control;
	}

}
