/*
 * Shows a single list row with two instruction messages and two hint labels. It uses an English
 * layout when the language is "En" and the other layout otherwise. getView inflates a row and tags
 * a holder on it only for a new row. Then, for new and reused rows alike, it writes both messages,
 * hides each one whose text is empty, and runs both hints through Translation.translation.
 */
package com.calretro.busquerysystembeta.nearby;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.Translation;

public class AdaptorNearbyInstruction extends BaseAdapter {
    public String msg;
    public String msg2;
    Activity activity;

    public String mLanguage;

    public AdaptorNearbyInstruction(Activity activity, String msg, String msg2, String language) {
        this.activity = activity;
        this.msg = msg;
        this.msg2 = msg2;
        mLanguage = language;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return msg;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        if (convertView == null) {
            // The language is checked only at inflation, so a reused row keeps the layout it was
            // first built with.
            if (mLanguage.equals("En")) {
                convertView = inflater.inflate(R.layout.adaptor_nearby_instructionen, null);
            } else {
                convertView = inflater.inflate(R.layout.adaptor_nearby_instruction, null);
            }
            ViewHolder holder = new ViewHolder();
            holder.mMsg = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyInstructionMsg);
            holder.mMsg2 = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyInstructionMsg2);
            convertView.setTag(holder);
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
        }

        // Reading the tag here works for both branches above: a new row was just tagged, and a
        // reused one still carries the tag it got at inflation.
        ViewHolder aHolder = (ViewHolder) convertView.getTag();
        aHolder.mMsg.setText(msg);
        aHolder.mMsg2.setText(msg2);

        // An empty message uses GONE rather than INVISIBLE so it takes no space. For example, msg
        // "" with msg2 "x" leaves only the second line showing.
        if (msg.isEmpty()) {
            aHolder.mMsg.setVisibility(View.GONE);
        } else {
            aHolder.mMsg.setVisibility(View.VISIBLE);
        }

        if (msg2.isEmpty()) {
            aHolder.mMsg2.setVisibility(View.GONE);
        } else {
            aHolder.mMsg2.setVisibility(View.VISIBLE);
        }

        // This runs on every getView, so on a reused row the hint passed in is the value written
        // by the previous call.
        TextView tvh = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyInstructionHint);
        tvh.setHint(Translation.translation(tvh.getHint().toString()));
        tvh = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyInstructionHint2);
        tvh.setHint(Translation.translation(tvh.getHint().toString()));

        return convertView;
    }

    private class ViewHolder {
        TextView mMsg, mMsg2;
    }
}
