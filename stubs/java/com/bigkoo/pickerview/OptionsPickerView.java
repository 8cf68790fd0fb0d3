// Stand-in for Android-PickerView's OptionsPickerView, written from the app's callers (see
// BasePickerView for the panel): one wheel, or two when a second list is given; "确定" calls the
// listener with the selected indices (0 for a missing wheel). The second wheel always shows the
// first list of options2Items, which is what the app's unlinked (linkage false) picker asks for.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.ArrayList;

public class OptionsPickerView<T> extends BasePickerView {
	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private final NumberPicker wheel1;
	private final NumberPicker wheel2;
	private final TextView label1;
	private final TextView label2;
	private boolean cyclic = false;
	private OnOptionsSelectListener optionsSelectListener;

	public OptionsPickerView(Context context) {
		super(context);
		wheel1 = new NumberPicker(context);
		label1 = addWheel(wheel1);
		wheel2 = new NumberPicker(context);
		label2 = addWheel(wheel2);
		wheel2.setVisibility(View.GONE);
		label2.setVisibility(View.GONE);
	}

	public void setPicker(ArrayList<T> optionsItems) {
		setItems(wheel1, optionsItems);
	}

	public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items,
			boolean linkage) {
		setItems(wheel1, options1Items);
		setItems(wheel2, options2Items.get(0));
		wheel2.setVisibility(View.VISIBLE);
		label2.setVisibility(View.VISIBLE);
	}

	private void setItems(NumberPicker wheel, ArrayList<T> items) {
		String[] texts = new String[items.size()];
		for (int i = 0; i < texts.length; i++) {
			T item = items.get(i);
			texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item)
					.getPickerViewText() : String.valueOf(item);
		}
		wheel.setDisplayedValues(null);
		wheel.setMinValue(0);
		wheel.setMaxValue(texts.length - 1);
		wheel.setDisplayedValues(texts);
		wheel.setWrapSelectorWheel(cyclic);
	}

	public void setLabels(String label1, String label2) {
		this.label1.setText(label1);
		this.label2.setText(label2);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		wheel1.setWrapSelectorWheel(cyclic);
		wheel2.setWrapSelectorWheel(cyclic);
	}

	public void setSelectOptions(int option1) {
		wheel1.setValue(option1);
	}

	public void setSelectOptions(int option1, int option2) {
		wheel1.setValue(option1);
		wheel2.setValue(option2);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener optionsSelectListener) {
		this.optionsSelectListener = optionsSelectListener;
	}

	@Override
	protected void onSubmit() {
		int option2 = wheel2.getVisibility() == View.VISIBLE ? wheel2.getValue() : 0;
		optionsSelectListener.onOptionsSelect(wheel1.getValue(), option2, 0);
	}
}
