/*
 * Binds each map in the caller's booking list to one row_booking row and reports row clicks to an
 * optional listener. onCreateViewHolder inflates a row and MyViewHolder finds its views once, then
 * onBindViewHolder copies five text values and the picture URL from the map into them.
 * getItemCount reads the size of the list passed in, so the caller changes that same list and then
 * notifies the adapter.
 */
package com.rallaren.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallaren.electrician.R;
import com.rallaren.utils.CircleImageview;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Booking rows over the maps that BookingActivity fills; a row click hands its map on.
 */
public class BookingAdapter extends RecyclerView.Adapter<BookingAdapter.MyViewHolder> {
	private Context mcontext;
	/**
	 * The caller's list itself is stored, so later changes to it appear once the adapter is
	 * notified.
	 */
	private ArrayList<HashMap<String, String>> bookingList;
	private OnItemClickListener onItemClickListener;

	/**
	 * Receives the row's map and its adapter position at click time; with no listener set, clicks
	 * do nothing.
	 */
	public interface OnItemClickListener {
		void onItemClick(HashMap<String, String> item, int position);
	}

	public BookingAdapter(Context context, ArrayList<HashMap<String, String>> list) {
		this.mcontext = context;
		this.bookingList = list;
	}

	public void setOnItemListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView txtServiceName, txtServiceDate, txtServiceTime, txtServiceAddress, txtCustomerName;
		CircleImageview customerPic;

		MyViewHolder(View view) {
			super(view);
			txtServiceName = (TextView) view.findViewById(R.id.txtServiceName);
			txtServiceDate = (TextView) view.findViewById(R.id.txtServiceDate);
			txtServiceTime = (TextView) view.findViewById(R.id.txtServiceTime);
			txtServiceAddress = (TextView) view.findViewById(R.id.txtServiceAddress);
			txtCustomerName = (TextView) view.findViewById(R.id.txtCustomerName);
			customerPic = (CircleImageview) view.findViewById(R.id.customerPic);
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mcontext).inflate(R.layout.row_booking, parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, int position) {
		// A new click listener is set on every bind, so a reused holder always reports the map it
		// now shows, not one from an earlier row.
		final HashMap<String, String> item = bookingList.get(position);
		holder.txtServiceName.setText(item.get("service_name"));
		holder.txtServiceDate.setText(item.get("service_date"));
		holder.txtServiceTime.setText(item.get("service_time"));
		holder.txtServiceAddress.setText(item.get("service_address"));
		holder.txtCustomerName.setText(item.get("customer_name"));
		// Picasso shows the avatar while loading and again if the load fails; fit() waits until
		// the image view has been measured.
		Picasso.with(mcontext).load(item.get("picture")).fit().placeholder(R.drawable.avatar)
				.error(R.drawable.avatar).into(holder.customerPic);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					// The position is read at click time rather than taken from the bind, so it
					// stays right if rows moved since; it is -1 (NO_POSITION) when the row has
					// left the adapter.
					onItemClickListener.onItemClick(item, holder.getAdapterPosition());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return bookingList.size();
	}
}
