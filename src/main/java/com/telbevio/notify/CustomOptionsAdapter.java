/*
 * Renders the options screen from a list of Model entries, mixing option rows with section
 * separators, which are the entries named '---'. It reports two view types so the ListView
 * recycles each row only into a view of its own kind, and the ViewHolder read from a recycled tag
 * therefore matches its layout. Ticking a checkbox saves the option through
 * NotificationService.setOption and then has OptionsActivity repopulate the list. A separator's
 * help button opens a video page for its option. What is shown depends on shared
 * NotificationService settings: dark theme, expert level and description text size.
 */
package com.telbevio.notify;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomOptionsAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    Context context;
    ArrayList<Model> modelList;
    Boolean isCheck;
    public CustomOptionsAdapter(Context context, ArrayList<Model> modelList, Boolean isCheck, Context context1) {
        this.context = context;
        this.modelList = modelList;
        this.isCheck = isCheck;
    }

    @Override
    public int getItemViewType(int position) {
        // Separators are recognised only by the exact name '---', and their label text comes from
        // getPkgName.
        if (modelList.get(position).getName().equals("---"))
            return TYPE_SEPARATOR;
        else
            return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public Object getItem(int position) {
        return modelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.option_item, null);
                    holder.imgicon = convertView.findViewById(R.id.icon);
                    holder.txtTitle = convertView.findViewById(R.id.Itemname);
                    holder.txtDescr = convertView.findViewById(R.id.Itemdescr);
                    holder.checkBox = convertView.findViewById(R.id.checkNotify);
                    break;
                case TYPE_SEPARATOR:
                    convertView = inflater.inflate(R.layout.list_separator, null);
                    holder.txtDescr = convertView.findViewById(R.id.Itemseparator);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Model element = modelList.get(position);

        if (type==TYPE_ITEM) {
            try {
                // optionsDescrSize also acts as a switch: zero or less shows the icon and hides
                // the description, and above zero does the reverse. Its absolute value is the
                // description size in sp, so -14 hides the text but still sizes it at 14.
                if (NotificationService.optionsDescrSize<=0) {
                    holder.imgicon.setImageResource(element.getIcon());
                    holder.imgicon.setVisibility(View.VISIBLE);
                } else {
                    holder.imgicon.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                NotificationService.appendLog("CustomOptionAdapter::gettView:ERROR():"+e.getMessage());

            }

            holder.txtTitle.setText(element.getName());
            if (!NotificationService.bDarkTheme ) {
                holder.txtTitle.setTextColor(element.getImportance());
            } else {
                // The dark theme swaps the light-theme importance colours for brighter ones: blue
                // becomes yellow, red becomes pink, dark green becomes bright green, and any other
                // colour becomes white.
                if (element.getImportance()==Color.BLUE) {
                    holder.txtTitle.setTextColor(Color.YELLOW);
                } else if (element.getImportance()==Color.RED) {
                    holder.txtTitle.setTextColor(Color.rgb(255,128,128));
                } else if (element.getImportance()==Color.rgb(0,128,0)) {
                    holder.txtTitle.setTextColor(Color.rgb(0,255,0));
                } else {
                    holder.txtTitle.setTextColor(Color.WHITE);
                }
            }

            // Options above the user's expert level get a grey title and a disabled checkbox. The
            // disabled flag is written to the model and nothing in this method sets it back to
            // true.
            if (element.getOption().user_level>NotificationService.nExpertLevel) {
                element.setCheckEnabled(false);
                holder.txtTitle.setTextColor(Color.GRAY);
            }

            holder.txtDescr.setText(element.getPkgName());
            if (NotificationService.optionsDescrSize<=0) {
                holder.txtDescr.setVisibility(View.GONE);
            } else {
                holder.txtDescr.setVisibility(View.VISIBLE);
            }
            holder.txtDescr.setTextSize(TypedValue.COMPLEX_UNIT_SP,Math.abs(NotificationService.optionsDescrSize));
            holder.checkBox.setChecked(element.getNotifyStatus());
            holder.isCheckVisible = element.getCheckVisibility();
            holder.isCheckEnabled = element.getCheckEnabled();
            // isCheck must not be null, because comparing it with false unboxes it. When it is
            // false, every checkbox stays invisible whatever the model says.
            if (isCheck==false) {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
            if (holder.isCheckVisible && isCheck!=false) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
            holder.checkBox.setEnabled(holder.isCheckEnabled);
            // On click the option is saved through the activity context, then populateOptions
            // rebuilds the list so related options refresh. The cast only works if
            // getCustomAppContext returns the OptionsActivity.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //get currentmodel
                    Model element = modelList.get(position);
                    if (holder.checkBox.isChecked()) {
                        element.setNotifyStatus(true);
                        NotificationService.setOption(OptionsActivity.getCustomAppContext(), element.getOption(),true);
                    } else {
                        element.setNotifyStatus(false);
                        NotificationService.setOption(OptionsActivity.getCustomAppContext(), element.getOption(),false);
                    }
                    //have to reload options
                    ((OptionsActivity) OptionsActivity.getCustomAppContext()).populateOptions();
                }
            });
        } else { // CASE IS SEPARATOR
            holder.txtDescr.setText(element.getPkgName());
            // The help button is looked up on each bind instead of being cached when the view is
            // inflated.
            holder.imghelp = convertView.findViewById(R.id.imageHelp);
            // A positive icon value on a separator marks that it has a help video, and the click
            // handler repeats the same test.
            if (element.getIcon()>0) {
                holder.imghelp.setVisibility(View.VISIBLE);
            } else {
                holder.imghelp.setVisibility(View.GONE);
            }
            holder.imghelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    element.getOption();
                    if (element.getIcon()>0) {
                        TabHostActivity.goToYouTubePage(context, element.getOption());
                    }
                }
            });
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView imgicon;
        ImageButton imghelp;
        TextView txtTitle, txtDescr;
        CheckBox checkBox;
        boolean isCheckVisible;
        boolean isCheckEnabled;

    }

}
