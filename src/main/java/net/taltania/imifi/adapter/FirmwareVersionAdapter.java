/*
 * Backs a list of firmware versions, where each row shows a name, a size in MB and a check box.
 * The list check holds the checked state of each row by position and must stay as long as files.
 * getView restores a row's state from check, and onCheckedChanged writes it back. mButtonView
 * remembers the last box that was rendered checked or toggled. Each toggle is reported to
 * FirmwareCheckdeChangeListener along with that earlier box, so the caller can clear it to keep a
 * single selection.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.FirmwareVersion;

public class FirmwareVersionAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	private List<FirmwareVersion> files = null;
	private FirmwareCheckdeChangeListener listener;
	private LayoutInflater mInflater;
	/**
	 * The last box rendered checked or toggled, and the one handed to the listener as lastButton
	 * on the next toggle; update sets it back to null.
	 */
	private CompoundButton mButtonView = null;
	private List<Boolean> check = new ArrayList<Boolean>();
	private String newVersion = null;

	public interface FirmwareCheckdeChangeListener {
	
		public void onCheckedChanged(CompoundButton lastButton,
				boolean isChecked, FirmwareVersion versionInfo,
				boolean isSameButton);
	}

	public FirmwareVersionAdapter(Context context, List<FirmwareVersion> files,
			FirmwareCheckdeChangeListener listener) {
		this.files = files;
		this.listener = listener;
		mInflater = LayoutInflater.from(context);
		check.clear();
		for (int i = 0; i < files.size(); i++) {
			// newVersion is still null when the constructor runs, so every entry starts unchecked
			// here and only update can preselect a name.
			if (newVersion != null && files.get(i).getName().equals(newVersion))
				check.add(true);
			else
				check.add(false);
		}
	}

	@Override
	public int getCount() {
		return files.size();
	}

	/**
	 * Replaces the list and checks every entry whose name equals fileName; a null fileName leaves
	 * all unchecked. Rebuilding check keeps it the same length as files; the box remembered from
	 * the old list is forgotten.
	 */
	public void update(List<FirmwareVersion> files,String fileName) {
		this.files = files;	
		this.newVersion = fileName;
		mButtonView = null;
		check.clear();
		for (int i = 0; i < files.size(); i++) {
			if (newVersion != null && files.get(i).getName().equals(newVersion))
				check.add(true);
			else
				check.add(false);
		}
		
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return files.size() > 0 ? files.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so each call inflates a fresh row and its box state comes
		// only from check.
		FirmwareVersion bean = files.get(position);
		View view = mInflater
				.inflate(R.layout.firmware_version_item, parent, false);
		TextView showVersion = (TextView) view
				.findViewById(R.id.firmware_version);
		CheckBox check_update = (CheckBox) view.findViewById(R.id.check_update);
		TextView firmware_version_size = (TextView) view
				.findViewById(R.id.firmware_version_size);
		showVersion.setText("固件名称："+bean.getName());
		firmware_version_size.setText("大小："+bean.getSize()+"MB");
		// The state is set before the listener is attached, so restoring it does not fire
		// onCheckedChanged.
		check_update.setChecked(check.get(position));
		if (check_update.isChecked())
			mButtonView = check_update;
		check_update.setOnCheckedChangeListener(this);
		// The two tags carry the entry and its position to onCheckedChanged, which reads them back
		// by the same ids.
		check_update.setTag(R.id.tag_first, bean);
		check_update.setTag(R.id.tag_second, position);
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The listener gets the previous box before mButtonView is replaced; isSameButton is true
		// when the same box is toggled twice in a row.
		listener.onCheckedChanged(mButtonView, isChecked,
				(FirmwareVersion) buttonView.getTag(R.id.tag_first),
				mButtonView == buttonView);
		mButtonView = buttonView;
		// The position tag indexes check, so the new state is kept when the row is rebuilt.
		check.set((Integer) buttonView.getTag(R.id.tag_second), isChecked);
	}



}
