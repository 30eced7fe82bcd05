/*
 * Backs a list of chosen universities, where each row shows the university's name and a delete
 * icon. The constructor copies the given list into a new ArrayList, so add and delete change only
 * the adapter's copy and refresh the list. getIds collects the ids of non-null entries, and repeat
 * warns about a duplicate name. A delete tap casts the row's context to PairSettingUI, so the rows
 * must be shown inside that activity.
 */
package com.bravovex.ui.pair;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.University;

import java.util.ArrayList;
import java.util.List;

public class SelectedSchoolAdapter extends BaseAdapter {

    /**
     * Holds the position most recently passed to getItemId.
     */
    public int count;

    class ViewHolder {
        private TextView schoolTv;
        private ImageView deleteSchool;

    }

    private LayoutInflater mInflater;
    private List<University> universities;
    private Context context;


    /**
     * The list passed in must not be null, since addAll on a null list throws; its entries are
     * copied, not shared.
     */
    public SelectedSchoolAdapter(Context context, List<University> list) {
        mInflater = LayoutInflater.from(context);
        setUniversities(new ArrayList<University>());
        getUniversities().addAll(list);
        this.context = context;
    }

    @Override
    public int getCount() {
        return getUniversities().size();
    }

    @Override
    public Object getItem(int position) {
        return getUniversities().get(position);
    }

    @Override
    public long getItemId(int position) {
        count = position;
        return position;
    }

    /**
     * A null entry is stored too, and the list is refreshed either way, since the count changed.
     */
    public void add(University u) {
        getUniversities().add(u);
        notifyDataSetChanged();
    }

    /**
     * Null entries have no id and are left out.
     */
    public ArrayList<Integer> getIds() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for(University u : universities) {
            if(u != null) {
                result.add(u.id);
            }
        }
        return result;
    }

    /**
     * The position must lie within 0 to getCount() - 1, or remove throws.
     */
    public void delete(int position) {
        getUniversities().remove(position);
        notifyDataSetChanged();
    }

    /**
     * Compares the name against each non-null entry and shows one toast per match, so two stored
     * entries with that name give two toasts.
     */
    public void repeat(String string){
        for(University u : getUniversities()){
            if (u != null && u.name.equals(string)) {
                Toast.makeText(context, R.string.pair_select_school_again, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view; recycled rows reuse the
        // ViewHolder kept in the view's tag.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.selected_school_item, null);
            holder = new ViewHolder();
            holder.schoolTv = (TextView) convertView.findViewById(R.id.school);
            holder.deleteSchool = (ImageView) convertView.findViewById(R.id.delete_school);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        University university = (University) getItem(position);
        // A null entry leaves the text unchanged, so a recycled row keeps the name it last showed.
        if(university != null ) {
            holder.schoolTv.setText(university.getName());
        }
        // The listener is set again on every bind so that it deletes the position this row shows
        // now.
        holder.deleteSchool.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                delete(position);
                getCount();
                PairSettingUI pairSettingUI = (PairSettingUI) v.getContext();
                pairSettingUI.setActionBarShowMenu();
            }
        });
        return convertView;
    }

    public List<University> getUniversities() {
        return universities;
    }

    public void setUniversities(List<University> universities) {
        this.universities = universities;
    }
}
