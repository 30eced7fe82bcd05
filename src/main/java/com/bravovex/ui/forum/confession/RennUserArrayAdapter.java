package com.bravovex.ui.forum.confession;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.model.RennUser;
import com.bravovex.ui.base.image.WebImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the Renren friend list. Users are shown in the order they were added.
 */
public class RennUserArrayAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<RennUser> rennUsers;
    
    public RennUserArrayAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        rennUsers = new ArrayList<RennUser>();
    }
   
    @Override
    public int getCount() {
        return rennUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return rennUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids shift after reset().
        return position;
    }
   
    /**
     * newUsers must not be null. Changes are announced once, after all users are appended.
     */
    public void add(RennUser[] newUsers){
    	for(RennUser r : newUsers){
    		rennUsers.add(r);
    	}
    	notifyDataSetChanged();
    }
    
    /**
     * This does not call notifyDataSetChanged; the list refreshes on the next add().
     */
    public void reset(){
    	if(rennUsers!=null){
    		rennUsers.clear();
    	}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        UserHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.renn_user_list_item, parent, false);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new UserHolder();
            holder.rennName = (TextView) convertView.findViewById(R.id.renn_name);
            holder.rennEducation = (TextView) convertView.findViewById(R.id.renn_education);
            holder.avatar = (WebImageView) convertView.findViewById(R.id.avatar);
            
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the child views.
            holder = (UserHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        RennUser user = (RennUser) getItem(position);
        holder.rennName.setText(user.getName());
        // Every user needs at least one avatar entry.
        holder.avatar.setImageUrl(user.avatar[0].url);
        String school = user.getSchool();
        if(school!=null){
        	holder.rennEducation.setText(school);
        }else{
        	// The text is cleared explicitly because a recycled row would otherwise keep the
        	// previous user's school.
        	holder.rennEducation.setText("");
        }
        
        return convertView;
    }

    static class UserHolder {
    	WebImageView avatar;
        TextView rennName;
        TextView rennEducation;
    }

}
