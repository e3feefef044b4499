/*
 * Shows each Subject as a titled checkbox row and copies each tick or untick into the Subject and
 * into two lists the caller owns. The caller's lists are kept, so the caller reads the picked
 * titles and ids straight from the lists it passed in. The optional listener only learns which
 * Subject changed and where.
 */
package com.rallaren.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rallaren.electrician.R;
import com.rallaren.modal.Subject;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkable service rows. Each checkbox click keeps the caller's two lists, titles and ids, in
 * step, as AddonServiceSelectionAdapter does.
 */
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.MyViewHolder> {
	private Context mcontext;
	private List<Subject> subjectItems;
	/**
	 * Picked titles: a tick appends one, an untick removes the first equal entry.
	 */
	ArrayList<String> checkedValue;
	/**
	 * Picked ids, changed in the same click as checkedValue so the two lists grow and shrink
	 * together.
	 */
	ArrayList<String> checkedId;
	private OnItemClickListener onItemClickListener;

	public interface OnItemClickListener {
		void onItemClick(Subject item, int position);
	}

	public ServiceAdapter(Context context, List<Subject> items, ArrayList<String> mcheckedValue,
						  ArrayList<String> mcheckedid) {
		this.mcontext = context;
		this.subjectItems = items;
		checkedValue = mcheckedValue;
		checkedId = mcheckedid;
	}

	public void setOnItemListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		CheckBox checkbox;

		MyViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			checkbox = (CheckBox) view.findViewById(R.id.checkbox);
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mcontext).inflate(R.layout.row_subject, parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, int position) {
		final Subject m = subjectItems.get(position);
		holder.title.setText(m.getTitle());
		// The tick comes from the Subject, not the reused view, so a recycled row does not keep
		// the last row's state; setChecked does not fire the click listener set below.
		holder.checkbox.setChecked(m.isSelected());
		holder.checkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checkbox has already toggled when onClick runs, so isChecked is the new
				// state: ticking a row titled "X" with id "7" adds "X" and "7", unticking it
				// removes them.
				if (holder.checkbox.isChecked()) {
					checkedValue.add(m.getTitle());
					checkedId.add(m.getId());
				} else {
					checkedValue.remove(m.getTitle());
					checkedId.remove(m.getId());
				}
				// Stored on the Subject so the row shows the same tick when it is bound again
				// after scrolling.
				m.setSelected(holder.checkbox.isChecked());
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(m, holder.getAdapterPosition());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return subjectItems.size();
	}
}
