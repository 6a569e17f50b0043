/*
 * Turns a list of PowerOffRecord entries into ListView rows, each showing a label for the record
 * type and a local time string. getView reuses recycled rows through a ViewHolder kept as the
 * row's tag, so view lookups happen only when a row is first inflated. Rows whose type code is not
 * one of the three known codes are hidden instead of removed, so getCount still counts them.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrozo.blellib.datafactory.PowerOffRecord;
import com.zalrozo.mix_demo.andairbnkmixdemo.R;
import com.zalrozo.mix_demo.andairbnkmixdemo.utils.UtilTools;

import java.util.List;

public class ListViewDemoAdapter extends BaseAdapter {

	private List<PowerOffRecord> dataList;
	private Context context;
	
	public ListViewDemoAdapter(Context context,List<PowerOffRecord> dataList){
		this.context = context;
		this.dataList = dataList;
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows; getItem and getView do not check for null, so they rely on
		// no row being requested when the count is zero.
		return dataList== null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int postion) {
		return dataList.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View rowView = null;
		if(convertView == null){
			rowView = LayoutInflater.from(this.context).inflate(R.layout.item_listview_demo, null);
			viewHolder = new ViewHolder(rowView);
			rowView.setTag(viewHolder);
		}else{
			rowView = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String type = this.dataList.get(position).getType();
		Log.i("LockLib", "记录类型为:"+type);
		// Reset to visible first, because a recycled row may have been hidden for an unknown type
		// earlier.
		rowView.setVisibility(View.VISIBLE);
		if("01".equals(type)){
			viewHolder.type.setText("manual unlock");
		}else if("02".equals(type)){
			viewHolder.type.setText("manual lock");
		}else if("03".equals(type)){
			viewHolder.type.setText("auto lock");
		}else{
			rowView.setVisibility(View.GONE);
		}
		// record time is in minutes; convert to milliseconds
		long duration = 60*1000;
		// A stored time of 2 becomes 120000 ms before conversion; the time text is set even on
		// hidden rows.
		viewHolder.time.setText(UtilTools.utcToLocal(this.dataList.get(position).getTime() * duration));
		return rowView;
	}
	
	/**
	 * Caches the row's two TextViews so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		TextView time;
		TextView type;
		
		ViewHolder(View view) {
			type = view.findViewById(R.id.content_type);
			time = view.findViewById(R.id.content_time);
		}
	}
	
}
