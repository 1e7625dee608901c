package com.calretro.busquerysystembeta.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystembeta.FontFace;
import com.calretro.busquerysystembeta.R;

import java.util.ArrayList;

// A list of strings to choose one from: type 1 a list of stops with a "go back" separator row (goBackIndex),
// type 2 rows on the background set by setBackgroundColor; the selected row is highlighted; optional left icons
public class AdaptorStopScheduleChoiceOne extends BaseAdapter {
	Activity activity;
	Context mContext;
	ArrayList<String> mData;
	String mLanguage;
	int mType = 0;
	public int goBackIndex = -1;
	int mBackgroundRes = 0;
	int mSelectedIndex = -1;
	boolean bLarger = false;
	int[] mLeftIcon = null;
	ColorStateList mTextColors = null;

	public AdaptorStopScheduleChoiceOne(Activity activity, Context context, ArrayList<String> data, String language) {
		this.activity = activity;
		mContext = context;
		mData = data;
		mLanguage = language;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setGoBackIndex(int index) {
		goBackIndex = index;
	}

	// drawable resource of the rows' background
	public void setBackgroundColor(int drawableRes) {
		mBackgroundRes = drawableRes;
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	public void setData(ArrayList<String> data) {
		mData = data;
	}

	public void setLarger(boolean larger) {
		bLarger = larger;
	}

	// drawable resources shown left of the rows, one a row
	public void setLeftIcon(int[] icons) {
		mLeftIcon = icons;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedulechoiceone, null);
		}
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.llAdaptorStopScheduleChoiceOne);
		ImageView iv = (ImageView) view.findViewById(R.id.ivAdaptorStopScheduleChoiceOne);
		TextView tv = (TextView) view.findViewById(R.id.tvAdaptorStopScheduleChoiceOne);
		if (mTextColors == null) {
			mTextColors = tv.getTextColors();
		}
		tv.setText(mData.get(position));
		try {
			FontFace.setFont(mLanguage, mContext, tv);
		} catch (Exception e) {
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, bLarger ? 20 : 16);
		tv.setTypeface(null, Typeface.NORMAL);
		tv.setTextColor(mTextColors);
		ll.setBackgroundColor(Color.TRANSPARENT);

		if (mLeftIcon != null && position < mLeftIcon.length) {
			iv.setImageResource(mLeftIcon[position]);
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}

		if (mType == 1 && position == goBackIndex) {
			ll.setBackgroundColor(Color.parseColor("#666666"));
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setTypeface(null, Typeface.BOLD);
		} else if (position == mSelectedIndex) {
			ll.setBackgroundColor(Color.parseColor("#ffcc33"));
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setTypeface(null, Typeface.BOLD);
		} else if (mType == 2 && mBackgroundRes != 0) {
			ll.setBackgroundResource(mBackgroundRes);
			tv.setTextColor(Color.parseColor("#ffffff"));
		}
		return view;
	}
}
