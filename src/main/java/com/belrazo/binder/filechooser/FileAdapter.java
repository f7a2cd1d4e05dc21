/*
 * Fills the file browser's list rows from FileItem entries, reusing row views through a cached
 * ViewHolder. Filtering goes through matches, and the picked state comes from the base adapter's
 * isSelected. An image file gets a thumbnail only when it has a local copy, either its own local
 * path or a same-named file in the downloads folder given to the constructor.
 */
package com.belrazo.binder.filechooser;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.common.adapter.BaseListAdapter;
import com.belrazo.mepsdk.R;

import java.io.File;

/**
 * Rows of the file browser: icon or thumbnail, name, date and a check box for picked files.
 */
public class FileAdapter extends BaseListAdapter<FileItem> {

    /**
     * The row's child views, looked up once per inflated row and kept in its tag.
     */
    static class ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView info;
        CheckBox check;
    }

    /**
     * The folder searched for a downloaded copy by file name; may be null, and then only an item's
     * own local path counts.
     */
    private final String downloads;

    public FileAdapter(Context context, FileApi api, String downloads, FileBrowserFragment fragment) {
        super(context);
        this.downloads = downloads;
    }

    @Override
    protected boolean matches(FileItem item, String filter) {
        // Case-insensitive substring match, so "rep" matches "Report.PDF"; an item with no name
        // never matches.
        return item.name != null && item.name.toLowerCase().contains(filter.toLowerCase());
    }

    /**
     * The local copy of item: its own local path, else a file of the same name in the downloads
     * folder; null when there is none.
     */
    private String localCopy(FileItem item) {
        if (!TextUtils.isEmpty(item.localPath)) {
            return item.localPath;
        }
        if (downloads != null && item.name != null) {
            File file = new File(downloads, item.name);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_file_browser, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            holder.name = convertView.findViewById(R.id.tv_name);
            holder.info = convertView.findViewById(R.id.tv_info);
            holder.check = convertView.findViewById(R.id.cb_select);
            // The tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileItem item = getItem(position);
        holder.name.setText(item.name);
        holder.info.setText(item.dateLabel);
        // Folders never look for a local copy, so they always fall through to the icon branch.
        String local = item.isFile() ? localCopy(item) : null;
        if (local != null && item.mimeType != null && item.mimeType.startsWith("image/")) {
            Glide.with(context).load(local).into(holder.thumbnail);
        } else {
            // Clearing the pending Glide load keeps a recycled row from later showing the image of
            // the row it used to be.
            Glide.with(context).clear(holder.thumbnail);
            holder.thumbnail.setImageResource(item.isFile() ? R.drawable.ic_file_generic : R.drawable.ic_file_browser_folder);
        }
        // Only files can be picked, so folders get no check box.
        holder.check.setVisibility(item.isFile() ? View.VISIBLE : View.GONE);
        holder.check.setChecked(isSelected(item));
        return convertView;
    }
}
