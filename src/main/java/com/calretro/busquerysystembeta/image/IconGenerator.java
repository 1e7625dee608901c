package com.calretro.busquerysystembeta.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Marker bitmaps of the maps: a rounded box in the colour of the style holding one or two lines of text, with a
 * small pointer under it, drawn with the platform's Canvas.
 * Styles: 1 default, 2 white, 3 red, 4 blue, 5 green, 6 purple, 7 orange.
 */
public class IconGenerator {
	// background colour of each style (index = style)
	static final int[] styleColor = {Color.WHITE, Color.WHITE, Color.WHITE, Color.parseColor("#cc3333"), Color.parseColor("#3366cc"),
			Color.parseColor("#339933"), Color.parseColor("#8e44ad"), Color.parseColor("#ff8800")};

	Context mContext;
	int mStyle = 1;
	int mPaddingLeft = 0, mPaddingTop = 0, mPaddingRight = 0, mPaddingBottom = 0; // pixels
	float mTextSize = 14; // sp
	int mTextColor = Color.parseColor("#222222");

	public IconGenerator(Context context) {
		mContext = context;
	}

	// the colours of a style; the text is dark on the white styles, white on the others
	public void setStyle(int style) {
		if (style < 1 || style >= styleColor.length)
			style = 1;
		mStyle = style;
		mTextColor = (style <= 2) ? Color.parseColor("#222222") : Color.WHITE;
	}

	public void setContentPadding(int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
	}

	public void setTextSize(float size) {
		mTextSize = size;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public Bitmap makeIcon(String text) {
		return drawIcon(new String[] {text});
	}

	// two lines: first (e.g. the platform letter) above second (e.g. the stop name)
	public Bitmap makeIcon(String first, String second) {
		return drawIcon(new String[] {first, second});
	}

	Bitmap drawIcon(String[] lines) {
		float density = mContext.getResources().getDisplayMetrics().density;
		float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(mTextSize * scaledDensity);
		textPaint.setColor(mTextColor);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;

		float textWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null)
				lines[i] = "";
			textWidth = Math.max(textWidth, textPaint.measureText(lines[i]));
		}

		float margin = 4 * density;
		float pointer = 6 * density;
		int width = (int) Math.ceil(textWidth + mPaddingLeft + mPaddingRight + 2 * margin);
		int boxHeight = (int) Math.ceil(lineHeight * lines.length + mPaddingTop + mPaddingBottom + 2 * margin);
		int height = boxHeight + (int) Math.ceil(pointer);

		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		boxPaint.setColor(styleColor[mStyle]);
		boxPaint.setStyle(Paint.Style.FILL);
		RectF box = new RectF(0, 0, width, boxHeight);
		canvas.drawRoundRect(box, 4 * density, 4 * density, boxPaint);
		Path path = new Path();
		path.moveTo(width / 2f - pointer, boxHeight);
		path.lineTo(width / 2f + pointer, boxHeight);
		path.lineTo(width / 2f, height);
		path.close();
		canvas.drawPath(path, boxPaint);

		// white boxes get a grey border
		if (mStyle <= 2) {
			Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setColor(Color.GRAY);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(density);
			canvas.drawRoundRect(new RectF(density / 2, density / 2, width - density / 2, boxHeight - density / 2), 4 * density, 4 * density, borderPaint);
		}

		for (int i = 0; i < lines.length; i++) {
			float x = (width - textPaint.measureText(lines[i])) / 2;
			float y = margin + mPaddingTop - fm.ascent + i * lineHeight;
			canvas.drawText(lines[i], x, y, textPaint);
		}
		return bitmap;
	}
}
