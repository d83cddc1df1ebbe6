package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.norlemex.android.swiper.R;

/**
 * 可以标记有未读信息的ImageView
 */
public class RemindImageView  extends AppCompatImageView {
	private int paddingRight = 10;
	private int paddingTop = 0;

	private Bitmap unreadBitmap;
	private boolean unread;
	public RemindImageView(Context context) {
		super(context);
		loadUnreadBitmap();
	}

	public RemindImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadUnreadBitmap();
	}

	public RemindImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadUnreadBitmap();
	}

	public void setPaddingRight(int padding){
		paddingRight = padding;
	}

	public void setPaddingTop(int top){
		paddingTop = top;
	}

	private void loadUnreadBitmap(){
		unreadBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.message_unread_icon);
	}

	public void setUnread(int unreadCount){
		if(unreadCount < 0)
			return;

		if(unreadCount == 0){
			unread = false;
		}else{
			unread = true;
		}

		invalidate();
	}

	public void setUnread(boolean unread){
		this.unread = unread;
		invalidate();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(unread){
			int viewWidth = getWidth();
			int viewHeight = getHeight();

			int bitmapWidth = unreadBitmap.getWidth();
			int bitmapHeight = unreadBitmap.getWidth();

			Paint paint = new Paint();

			canvas.drawBitmap(unreadBitmap, viewWidth - bitmapWidth - paddingRight, paddingTop, paint);
		}

	}

}
