/*
 * Shows a list of Subject rows, each a title with a checkbox, and keeps two caller-owned lists and
 * an EditText in step with the boxes the user ticks. Ticking a box appends the row's title and id
 * to the shared lists, and unticking removes them. After each change the EditText shows the titles
 * joined by ", " and carries the ids, joined the same way, as its tag. Each Subject's selected
 * flag keeps the box state, so rows that are recycled while scrolling redraw with the right tick.
 */
package com.rallaren.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.rallaren.electrician.R;
import com.rallaren.modal.Subject;

import java.util.ArrayList;
import java.util.List;

public class AddonServiceSelectionAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private List<Subject> subjectItems;
	private Context mcontext;
	private EditText mTxtSubject;
	/**
	 * These hold the caller's own list objects, so the caller sees every change. For example,
	 * ticking titles A then B shows "A, B", and unticking A then leaves "B".
	 */
	ArrayList<String> checkedValue;
	ArrayList<String> checkedId;

	public AddonServiceSelectionAdapter(Context context, List<Subject> subjectItems, EditText mtextview,
										ArrayList<String> mcheckedValue, ArrayList<String> mcheckedid) {
		this.mcontext = context;
		this.activity = (Activity) context;
		this.subjectItems = subjectItems;
		checkedValue = mcheckedValue;
		mTxtSubject = mtextview;
		checkedId = mcheckedid;
	}

	@Override
	public int getCount() {
		return subjectItems.size();
	}

	@Override
	public Object getItem(int location) {
		return subjectItems.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is looked up once, on the first bind, and reused for every later row.
		if (inflater == null) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_subject, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.title);
		CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
		final Subject m = subjectItems.get(position);

		// A view keeps only one click listener, so rebinding a recycled row replaces the old
		// listener and the click always acts on the subject at the row's latest position.
		checkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				Subject checkedSubject = (Subject) cb.getTag();
				if (cb.isChecked()) {
					String get_id = m.getId();
					String get_title = m.getTitle();

					checkedValue.add(get_title);
					checkedId.add(get_id);

					mTxtSubject.setText(TextUtils.join(", ", checkedValue));
					mTxtSubject.setTag(TextUtils.join(", ", checkedId));
				} else {
					String get_id = m.getId();
					String get_title = m.getTitle();
					// ArrayList.remove(Object) drops only the first equal entry, so two rows with
					// the same title would share one text entry.
					checkedValue.remove(get_title);
					checkedId.remove(get_id);

					mTxtSubject.setText(TextUtils.join(", ", checkedValue));
					mTxtSubject.setTag(TextUtils.join(", ", checkedId));

				}
				checkedSubject.setSelected(cb.isChecked());
			}
		});
		title.setText(m.getTitle());
		// setChecked does not fire the click listener, so restoring the saved tick here leaves the
		// shared lists untouched.
		checkbox.setChecked(m.isSelected());
		checkbox.setTag(m);
		return convertView;
	}
}
