/*
 * Binds a list of channel records to row views for one of four screens, chosen by the mode passed
 * at construction. The owner supplies the list with setChannels and can move a highlighted row
 * with setSelectItem. getView then fills the index, title, program line, conditional-access icon
 * and favorite icon from each record and the app settings. Last, it hands the finished row to an
 * optional item listener.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Raw list whose elements getView casts to ChannelInfo; null counts as an empty list.
	 */
	private ArrayList channels = null;
	private LayoutInflater inflater;
	private int layoutId;
	private String noProgramText = null;
	/**
	 * 0 is the main page, 1 sort, 2 playback and 3 extended EPG, as the constructor's log shows;
	 * any other value leaves rows unfilled.
	 */
	private int displayMode;
	/**
	 * Position of the highlighted row; -1 matches no row since positions start at 0. Only modes 1
	 * and 3 read it.
	 */
	private int selectedItem = -1;
	private AppSettings infoHelper = null;
	private ItemViewListener itemListener = null;
	
	public ChannelListAdapter(Context context, AppSettings helper, int layoutId, int displayMode) {
		this.displayMode = displayMode;
		Log.i("ChannelListAdapter", "mWherePage: " + displayMode + " (CLA_MAIN = 0, CLA_SORT = 1, CLA_PLAYBACK = 2, CLA_EPG_EX = 3)");
		this.context = context;
		this.infoHelper = helper;
		this.layoutId = layoutId;
		this.inflater = LayoutInflater.from(context);		
		// Loaded once, so every row without program data shows the same text.
		this.noProgramText = AppSettings.getStringResource(context, R.string.str_no_program_data);
	}
	
	/**
	 * Shows the icon only for "Authorized" or "No Authorized" (case-insensitive), each with its
	 * own drawable. Free status or any other string hides it and leaves the earlier background in
	 * place.
	 */
	private void setCaIcon(ImageView caIcon, String description) {
		boolean visible = false;
		
		if (caIcon != null) {
			if(description.equalsIgnoreCase("Free") || description.equalsIgnoreCase("Free to Air")) {
				visible = false;
			} else if(description.equalsIgnoreCase("Authorized")) {
				caIcon.setBackgroundResource(R.drawable.ic_ca_authorized);
				visible = true;
			} else if(description.equalsIgnoreCase("No Authorized")) {
				caIcon.setBackgroundResource(R.drawable.ic_ca_noauthorized);
				visible = true;
			}
			
			if (visible)
				caIcon.setVisibility(View.VISIBLE);
			else
				caIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setSelectItem(int item) {
		selectedItem = item;
		Log.i("ChannelListAdapter", "setSelectItem --- " + item);
		// Observers are told to rebind, so the highlight that getView draws moves to the new row.
		notifyDataSetInvalidated();
	}
	
	public void setItemListener(ItemViewListener listener) {
		this.itemListener = listener;
	}
	
	public void setChannels(ArrayList list) {
		this.channels = list;
	}

	@Override
	public int getCount() {
		return channels == null ? 0 : channels.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list, an empty list or a negative position gives null instead of an element.
		return (channels == null || channels.size() == 0 || position < 0) ? null : channels.get(position);		
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when there is no recycled view. Its child views are looked up
		// once and kept in the tag, so later binds skip the lookups.
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
			holder = new ViewHolder(this);
			holder.titleIndex = (TextView) convertView.findViewById(R.id.title_index);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.channelInfo = (TextView) convertView.findViewById(R.id.channel_info);
			holder.sortCtrlButton = (ImageView) convertView.findViewById(R.id.sort_ctrl_btn);
			holder.caFlagIcon = (ImageView) convertView.findViewById(R.id.ca_flag_icon);
			holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favorite_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (holder != null) {
			// main page
			if (displayMode == 0) {
				// Each field is null-checked because a layout may omit any of these views.
				ChannelInfo info = (ChannelInfo) channels.get(position);
				if (holder.titleIndex != null) {
					// With LCN display on, an LCN of "0" or "00.00" hides the index, while LCN
					// "12" shows "12.". With it off, the index is position plus one, so row 0
					// shows "1.".
					if (CiplContainer.useLcnToDisplay()) {
						if (info.lcn.equalsIgnoreCase("0") || info.lcn.equalsIgnoreCase("00.00"))
							holder.titleIndex.setVisibility(View.GONE);
						else {
							holder.titleIndex.setText(info.lcn + ".");
							holder.titleIndex.setVisibility(View.VISIBLE);
						}
					} 
					else holder.titleIndex.setText((position + 1) + ".");
				}
				
				if ( holder.title != null) {
					// Example: number "5" and name "News" give "5 - News".
					if (infoHelper.isShowNumberAndName(context)) {
						holder.title.setText(String.format("%s - %s", info.number, info.name));
					} else {
						holder.title.setText(info.name);
					}
				}
				
				if (holder.channelInfo != null) {
					// An empty program title shows the no-program text. Otherwise a row reads like
					// "20:00 - 21:00  News", with two spaces before the title.
					if (info.programTitle.equals(""))
						holder.channelInfo.setText(noProgramText);
					else {
						String channel = info.startTime + " - " + info.endTime + "  " + info.programTitle;
						holder.channelInfo.setText(channel);
					}
				}
				
				if (holder.caFlagIcon != null) {
					setCaIcon(holder.caFlagIcon, infoHelper.getCaStatus(info));
				}
				
				// The favorite icon is touched only when the feature is enabled. Non-favorites get
				// the unchecked drawable but stay hidden, so only favorites show.
				if (holder.favoriteIcon != null && AppLibHelper.isFavoriteFeatureEnabled()) {
					FavoriteStore favorites = FavoriteStore.getInstance(context);
					if (favorites.isFavorite(info.channelId)) {
						holder.favoriteIcon.setBackgroundResource(R.drawable.favorite_checked);
						holder.favoriteIcon.setVisibility(View.VISIBLE);
					} else {
						holder.favoriteIcon.setBackgroundResource(R.drawable.favorite_unchecked);
						holder.favoriteIcon.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			// sort page
			if (displayMode == 1) {
				ChannelInfo info = (ChannelInfo) channels.get(position);
				if (holder.titleIndex != null) {
					if (CiplContainer.useLcnToDisplay()) {
						if (info.lcn.equalsIgnoreCase("0") || info.lcn.equalsIgnoreCase("00.00"))
							holder.titleIndex.setVisibility(View.GONE);
						else {
							holder.titleIndex.setText(info.lcn + ".");
							holder.titleIndex.setVisibility(View.VISIBLE);
						}
					} 
					else holder.titleIndex.setText((position + 1) + ".");
				}
				
				// The sort page shows the bare name and ignores the number-and-name setting.
				if ( holder.title != null)
					holder.title.setText(info.name);
				
				if (holder.channelInfo != null) {
					if (info.programTitle.equals(""))
						holder.channelInfo.setText(noProgramText);
					else {
						String channel = info.startTime + " - " + info.endTime + "  " + info.programTitle;
						holder.channelInfo.setText(channel);
					}
				}
				
				if (holder.caFlagIcon != null) {
					setCaIcon(holder.caFlagIcon, infoHelper.getCaStatus(info));
				}
				
				// The background is set in both branches because recycled rows keep whatever
				// background they had last.
				if (position == selectedItem) {
					convertView.setBackgroundResource(R.drawable.channel_sort_press);
				}
				else {
					convertView.setBackgroundResource(R.drawable.channel_sort_normal);
				}
			}
			
			// playback page
			if (displayMode == 2) {
					ChannelInfo info = (ChannelInfo) channels.get(position);
					if (holder.titleIndex != null) {
						if (CiplContainer.useLcnToDisplay()) {
							if (info.lcn.equalsIgnoreCase("0") || info.lcn.equalsIgnoreCase("00.00"))
								holder.titleIndex.setVisibility(View.GONE);
							else {
								holder.titleIndex.setText(info.lcn + ".");
								holder.titleIndex.setVisibility(View.VISIBLE);
							}
						} 
						else holder.titleIndex.setText((position + 1) + ".");
						// Playback rows use fixed sizes in scaled pixels, the default unit of
						// setTextSize: 15 for the index and title and 12 for the program line.
						holder.titleIndex.setTextSize(15);
					}
					
					if ( holder.title != null) {
						if (infoHelper.isShowNumberAndName(context)) {
							holder.title.setText(String.format("%s - %s", info.number, info.name));
						} else {
							holder.title.setText(info.name);
						}
						holder.title.setTextSize(15);
					}
					
					if (holder.channelInfo != null) {
						holder.channelInfo.setTextSize(12);
						if (info.programTitle.equals(""))
							holder.channelInfo.setText(noProgramText);
						else {
							String channel = info.startTime + " - " + info.endTime + "  " + info.programTitle;
							holder.channelInfo.setText(channel);
						}
					}
					
					if (holder.caFlagIcon != null) {
						setCaIcon(holder.caFlagIcon, infoHelper.getCaStatus(info));
					}
				} 
			
			// extended EPG page
			if (displayMode == 3) {
				ChannelInfo info = (ChannelInfo) channels.get(position);
				if (holder.titleIndex != null) {
					if (CiplContainer.useLcnToDisplay()) {
						if (info.lcn.equalsIgnoreCase("0") || info.lcn.equalsIgnoreCase("00.00"))
							holder.titleIndex.setVisibility(View.GONE);
						else {
							holder.titleIndex.setText(info.lcn + ".");
							holder.titleIndex.setVisibility(View.VISIBLE);
						}
					} 
					else holder.titleIndex.setText((position + 1) + ".");
				}
				// The title view's selected state marks the highlighted row. It is cleared on
				// other rows because views are recycled.
				if (selectedItem == position) {
					View textView = convertView.findViewById(R.id.title);
					textView.setSelected(true);
				} else {
					View textView = convertView.findViewById(R.id.title);
					textView.setSelected(false);
				}
				
				if (holder.title != null)
					holder.title.setText(info.name);
				
				// The extended EPG page never shows the program line.
				if (holder.channelInfo != null) {
					holder.channelInfo.setVisibility(View.GONE);
				}
				if (holder.caFlagIcon != null) {
					setCaIcon(holder.caFlagIcon, infoHelper.getCaStatus(info));
				}
			} 
		}
		
		// Runs for every row in every mode after binding, so the listener sees the finished view.
		if (itemListener != null) {
			itemListener.onItemBound(convertView, position);
		}
		return convertView;
	}
}
