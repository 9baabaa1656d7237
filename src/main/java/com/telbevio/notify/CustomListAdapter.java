/*
 * Binds Model rows to a ListView in one of two forms chosen by isCheck: a read-only message list
 * when it is 0, and otherwise an app list with an on/off switch and per-app feature icons. Each
 * row view is inflated once and its child views are cached in a ViewHolder tag, so each bind only
 * refreshes text, images, colours and listeners. Toggling a switch updates the Model, stores the
 * choice through NotificationService.addPreference and broadcasts a reload over
 * LocalBroadcastManager. The settings icon broadcasts a dialog request that carries the row
 * position. Per-app reading confirmation and direct reply flags are read from stored preferences
 * keyed by package name.
 */
package com.telbevio.notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter {
    String TAG = "NOTIFY";
    Context context;
    ArrayList<Model> modelList;
    /**
     * Sets the mode for the adapter's lifetime: 0 is the message list, 1 is the app list with
     * feature icons and a settings button, and any other positive value is the app list without
     * them. Of these, only 2 asks about voice features when an app is switched on. Recycled views
     * keep the layout chosen when they were inflated, so this value must not change once the list
     * is shown.
     */
    Integer isCheck;
    /**
     * Needed as the dialog's owner, since an AlertDialog must be built on an Activity rather than
     * a plain context.
     */
    Activity activity;
    public CustomListAdapter(Activity activity, Context context, ArrayList<Model> modelList, Integer isCheck) {
        this.context = context;
        this.modelList = modelList;
        this.isCheck = isCheck;
        this.activity = activity;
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
        // New rows inflate the layout for the current mode and cache their children; recycled rows
        // take the cached holder back from the tag.
        if (convertView == null) {
            if (isCheck==0) {
                convertView = inflater.inflate(R.layout.list_messages, null);
            } else {
                convertView = inflater.inflate(R.layout.list_apps, null);
            }
            holder = new ViewHolder();
            holder.imageView         = convertView.findViewById(R.id.icon);
            holder.linearlayouttext  = convertView.findViewById(R.id.linearLayoutText);
            holder.txtTitle          = convertView.findViewById(R.id.Itemname);
            holder.txtDescr          = convertView.findViewById(R.id.Itemdescr);
            holder.iconsetting       = convertView.findViewById(R.id.iconsetup);
            holder.switchBox         = convertView.findViewById(R.id.checkNotify);
            holder.iconCN            = convertView.findViewById(R.id.iconCN);
            holder.iconRC            = convertView.findViewById(R.id.iconRC);
            holder.iconDR            = convertView.findViewById(R.id.iconDR);
            holder.statoNotifica     = convertView.findViewById(R.id.StatoNotifica);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Model model = modelList.get(position);

        // Text colours and the selected background are set again on every bind, because a recycled
        // view may still carry the look of another row.
        if (!NotificationService.bDarkTheme ){
            holder.txtTitle.setTextColor(Color.BLACK);
            holder.txtDescr.setTextColor(Color.rgb(128,128,128));
            if (model != null && model.selected)
                convertView.setBackgroundResource(R.drawable.layout_list_selected);
            else
                convertView.setBackgroundResource(0);
        } else {
            holder.txtTitle.setTextColor(Color.WHITE);
            holder.txtDescr.setTextColor(Color.rgb(160,160,160));
            if (model != null && model.selected)
                convertView.setBackgroundResource(R.drawable.layout_list_selected_dark);
            else
                convertView.setBackgroundResource(0);
        }
        // A null entry still gets a themed, unselected background but keeps whatever text and
        // images the recycled view last showed.
        if (model==null) {
            return convertView;
        }

        final String appname = model.getPkgName();
        // Flags are stored per package under '<package>.READINGCONFIRMATION' and
        // '<package>.DIRECTREPLY' and default to false; askforvocalcommands writes the same keys.
        final Boolean readingConfirmation = NotificationService.storedPreferences.getPreferenceBooleanVariable(context,appname+".READINGCONFIRMATION", false);
        final Boolean directReply         = NotificationService.storedPreferences.getPreferenceBooleanVariable(context,appname+".DIRECTREPLY", false);

        holder.imageView.setImageBitmap(model.getImage());
        holder.txtTitle.setText(model.getName());
        holder.txtDescr.setText(model.getPkgName());
        if (isCheck>0) {
            holder.switchBox.setVisibility(View.VISIBLE);
            if (model.getNotifyStatus()) {
                holder.iconsetting.setVisibility(View.VISIBLE);
            } else {
                holder.iconsetting.setVisibility(View.GONE);
            }
            // Detach the listener of a recycled row so setChecked doesn't act on its old position
            holder.switchBox.setOnCheckedChangeListener(null);
            holder.switchBox.setChecked(model.getNotifyStatus());
            // The cancel icon shows as on whenever the CN state string contains a C.
            holder.iconCN.setImageResource(model.getCNState().contains("C") ? R.drawable.icon_cancellanotifica : R.drawable.icon_cancellanotificaoff);
            holder.iconRC.setImageResource(readingConfirmation ? R.drawable.icon_readconfirm : R.drawable.icon_readconfirmoff);
            holder.iconDR.setImageResource(directReply ? R.drawable.icon_directreply: R.drawable.icon_directreplyoff);

            // Reads the model again by position when it fires, so it acts on the row this view is
            // bound to now. The new state is saved first, then the reload broadcast lets the
            // listening screen rebuild its data.
            holder.switchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    try {
                        Model element = modelList.get(position);
                        if (holder.switchBox.isChecked()) {
                            if (isCheck==2) {
                                // The dialog only records the voice-feature flags; enabling the
                                // app below goes ahead without waiting for the answer.
                                askforvocalcommands(activity, element.getPkgName());
                            }
                            element.setNotifyStatus(true);
                            NotificationService.addPreference(context, "", modelList, position,true);
                        } else {
                            element.setNotifyStatus(false);
                            NotificationService.addPreference(context, "", modelList, position,false);
                        }

                        if (isCheck>0) {
                            Intent i = new Intent("Msg");
                            i.putExtra("type", "reloadapps");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        }

                    } catch (Exception e) {
                        NotificationService.appendLog("CustomListAdapter::onCheckedChanged:ERROR:"+e.getMessage());
                    }
                }
            });

            // Sends the row position rather than the model, so the receiver must look it up in a
            // list with the same order.
            holder.iconsetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent("Msg");
                    i.putExtra("type", "appdialog");
                    i.putExtra("position", position);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                }
            });

            // Mode 1 narrows the text column to weight 13 to make room for the three feature
            // icons. Other modes widen it to 15 and hide the icons and the settings button,
            // overriding the visibility set above, so the button appears only in mode 1.
            if (isCheck == 1) {
                LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) holder.linearlayouttext.getLayoutParams();
                l.weight = 13;
                holder.linearlayouttext.setLayoutParams(l);
                holder.iconCN.setVisibility(View.VISIBLE);
                holder.iconRC.setVisibility(View.VISIBLE);
                holder.iconDR.setVisibility(View.VISIBLE);

            } else {
                LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) holder.linearlayouttext.getLayoutParams();
                l.weight = 15;
                holder.linearlayouttext.setLayoutParams(l);
                holder.iconsetting.setVisibility(View.GONE);
                holder.iconCN.setVisibility(View.GONE);
                holder.iconRC.setVisibility(View.GONE);
                holder.iconDR.setVisibility(View.GONE);
            }
        } else {
            // Message mode shows the raw CN state text instead of a switch.
            holder.statoNotifica.setText(model.getCNState());
        }


        return convertView;
    }


    private class ViewHolder {
        ImageView imageView;
        TextView txtTitle, txtDescr, statoNotifica;
        ImageView iconsetting, iconCN, iconRC, iconDR;
        Switch switchBox;
        LinearLayout linearlayouttext;
    }

    /**
     * Shows a yes/no dialog that cannot be dismissed any other way. Yes turns on both reading
     * confirmation and direct reply for the package, and no turns both off, so this method always
     * sets the two flags together. Strings come from the application context and the dialog from
     * the activity; an error while showing it is logged, not thrown.
     */
    private void askforvocalcommands(Activity activity, final String appname) {

        Context context = activity.getApplicationContext();
        NotificationService.appendLog("NotificationService::askforvocalcommands:appname:"+appname);
        String message = context.getResources().getString(R.string.askconfirmationCDLDR);
        final String yytext = context.getResources().getString(R.string.yyes);
        final String nntext = context.getResources().getString(R.string.nno);
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(yytext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NotificationService.storedPreferences.setPreferenceBooleanVariable(CustomListAdapter.this.context, appname+".READINGCONFIRMATION", true);
                            NotificationService.storedPreferences.setPreferenceBooleanVariable(CustomListAdapter.this.context, appname+".DIRECTREPLY", true);
                        }
                    })
                    .setNegativeButton(nntext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NotificationService.storedPreferences.setPreferenceBooleanVariable(CustomListAdapter.this.context, appname+".READINGCONFIRMATION", false);
                            NotificationService.storedPreferences.setPreferenceBooleanVariable(CustomListAdapter.this.context, appname+".DIRECTREPLY", false);
                        }
                    });
            builder.show();
        } catch (Exception e) {
            NotificationService.appendLog("NotificationService::askforvocalcommands:ERROR:"+e.getMessage());
        }
    }

}
