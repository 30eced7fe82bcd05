/*
 * Supplies emoji strings to a grid page, drawing each one as text in a row_expression cell, with
 * position 8 drawn as a delete key. Rows come from the emojis list filled by addEmojisList, not
 * from the list given to the constructor. Two static helpers look up resource ids by name.
 */
package com.bravovex.ui.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravovex.R;

import java.util.ArrayList;
import java.util.List;

public class ExpressionAdapter extends ArrayAdapter<String> {
    public int page;
    /**
     * getCount and getItem read this list; addEmojisList appends, so repeated calls keep adding
     * entries.
     */
    public List<String> emojis = new ArrayList<String>();

    public ExpressionAdapter(Context context, int imageResourceId, List<String> objects) {
        super(context, imageResourceId, objects);
    }

    public void addEmojisList(List<String> xmlList) {
        for (String emoji : xmlList) {
            emojis.add(emoji);
        }
    }

    @Override
    public int getCount() {
        // Counts only emojis, so the list passed to super does not affect the row count.
        return emojis != null ? emojis.size() : 0;
    }

    @Override
    public String getItem(int position) {
        return emojis != null ? emojis.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.row_expression, null);
        }
        TextView convert = (TextView) convertView.findViewById(R.id.iv_expression);
        String emoji = emojis.get(position);
        // The ninth cell always shows the delete key; the emoji stored at that index is read but
        // not shown.
        if ((position) == 8) {
            // 删除键
            convert.setBackground(getContext().getResources().getDrawable(R.drawable.del_btn_nor));
            convert.setText("");
        } else {
            // Reused cells may still carry the delete drawable, so it is cleared here.
            convert.setBackground(null);
            convert.setText(emoji);
        }
        return convertView;

    }

    /**
     * Returns 0 when the package is not found or no resource has that name and type.
     */
    static int getResourceId(Context ctx, String pVariableName, String pResourcename, String pPackageName) {

        int retval = 0;
        PackageManager pm = ctx.getPackageManager();
        try {
            Resources resources = pm.getResourcesForApplication(pPackageName);
            retval = resources.getIdentifier(pVariableName, pResourcename, pPackageName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return retval;
    }

    public static int getStringId(Context context, String stringKey) {
        // getIdentifier gives 0 when no string resource has that key.
        int stringId = context.getResources().getIdentifier(stringKey, "string", context.getPackageName());
        return stringId;
    }
}
