/*
 * Feeds a ListView from a list of ResultDataItem, filling each customlist row with the item's
 * title and an image loaded by Glide. Rows reuse recycled views through a ViewHolder kept in the
 * view tag. Index accessors return an item's image, title or page link by position.
 */
package mzq.freemusica.gratis;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ResultListviewAdapter extends BaseAdapter {
    private ArrayList<ResultDataItem> datalist;
    private LayoutInflater inflater;
    private Context context;


    /**
     * The list is kept by reference, not copied, and the inflater is created only when context is
     * not null.
     */
    public ResultListviewAdapter(Context context, ArrayList<ResultDataItem> datalist) {
        this.context = context;
        this.datalist = datalist;

        if (context != null) {
            this.context = context;

            try {
                inflater = LayoutInflater.from(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public Object getItem(int i) {
        return datalist.get(i);
    }


    /**
     * Each index accessor passes the position straight to the list, so a position outside 0 to
     * getCount()-1 throws IndexOutOfBoundsException.
     */
    public String getImage(int i) {
        return datalist.get(i).getimageUrl();
    }

    public String getTitle(int i) {
        return datalist.get(i).getTitle();
    }

    public String getUrl(int i) {
        return datalist.get(i).getHtmlfile();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultDataItem myPlaylist = datalist.get(position);
        ViewHolder holder;

        // With no recycled row, a new one is inflated and its child views are looked up once and
        // cached in the tag, so later reuse skips findViewById.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.customlist, null);

            holder = new ViewHolder();
            holder.name = convertView
                    .findViewById(R.id.textTitle);
            holder.image = convertView.findViewById(R.id.imageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(myPlaylist.getTitle());
        // Title and image are set on every call, so a reused row never keeps the previous item's
        // content; when loading fails, Glide shows default_album_art.
        Glide.with(this.context).load(myPlaylist.getimageUrl()).error(R.drawable.default_album_art).into(holder.image);

        return convertView;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        TextView name;
        ImageView image;
    }
}
