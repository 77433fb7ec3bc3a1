/*
 * Dialog subclass that wraps a caller-supplied view: it looks up a text view and a layout in that
 * view by id and exposes getters and setters for their text, text size, colour, visibility and
 * background. The public constructors resolve the message and apply the R.style.DelProDialog theme
 * before the private one performs the lookups.
 */
package com.dranovel.market.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovel.market.R;

/**
 * Dialog showing a progress message inside the given view.
 * */
public class DelProDialog extends Dialog {
	
	private LinearLayout delDialogLayout;
	private TextView delDialogTextView;

	public DelProDialog(Context context, int delMessageId, View view) {
		// Resolves the message resource to a string, then chains on.
		this(context, context.getResources().getString(delMessageId), view);
	}

	public DelProDialog(Context context, String delMessage, View view) {
		this(context, R.style.DelProDialog, delMessage, view);
	}

	private DelProDialog(Context context, int theme, String delMessage, View view) {
		super(context, theme);
		delDialogTextView = (TextView) view.findViewById(R.id.del_dialog_textview);
		delDialogLayout = (LinearLayout) view.findViewById(R.id.del_dialog_layout);
		// A null message leaves whatever text the layout already holds.
		if(delMessage != null) {
			delDialogTextView.setText(delMessage);
		}
	}

	public void setDelDialogText(String delMessage) {
		// Null is ignored, so the current text stays.
		if(delMessage != null) {
			delDialogTextView.setText(delMessage);
		}
	}
	
	public String getDelDialogText() {
		// Returned trimmed, so surrounding whitespace in the shown text is lost.
		return delDialogTextView.getText().toString().trim();
	}

	public void setDelDialogTextSize(int delTextSizeId) {
		// The number is passed to TextView.setTextSize(float) as a size in scaled pixels, not
		// looked up as a resource.
		delDialogTextView.setTextSize(delTextSizeId);
	}
	
	public double getDelDialogTextSize() {
		// TextView.getTextSize() reports raw pixels, so it may differ from the value given to the
		// setter.
		return delDialogTextView.getTextSize();
	}
	
	public void setDelDialogTextColor(int colorId) {
		// The int is used directly as a colour value.
		delDialogTextView.setTextColor(colorId);
	}
	
	public void setLayoutVisibility(int visibility) {
		delDialogLayout.setVisibility(visibility);
	}
	
	public int getLayoutVisibilty() {
		return delDialogLayout.getVisibility();
	}
	
	public void setLayoutBackgroundColor(int colorId) {
		delDialogLayout.setBackgroundColor(colorId);
	}
	
	public void setLayoutBackgroundAplha(int alpha) {
		// Alpha is set on the layout's background drawable, so the layout must have one; 0 is
		// transparent and 255 opaque.
		delDialogLayout.getBackground().setAlpha(alpha);	
	}
}
