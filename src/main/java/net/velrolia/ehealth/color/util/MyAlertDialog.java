/*
 * A single-choice dialog drawn from custom layouts. Builder collects the title, two button texts
 * with their listeners, and the item array with the preselected index. create() inflates
 * my_alert_dialog, nests the list layout inside its custom container, wires item clicks and both
 * buttons, and returns the dialog without showing it. create() uses every field, so all setters
 * should be called first: items feed the adapter and each listener is invoked on its click.
 */
package net.velrolia.ehealth.color.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.velrolia.ehealth.R;

public class MyAlertDialog extends Dialog {

	public MyAlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private String[] items;
		/**
		 * Index marked checked when the list is built; later taps change the checked row through
		 * the list itself.
		 */
		private int checkedItem;
		private DialogInterface.OnClickListener itemListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setSingleChoiceItems(String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
			this.items = items;
			this.checkedItem = checkedItem;
			itemListener = listener;
			return this;
		}

		public MyAlertDialog create() {
			final MyAlertDialog dialog = new MyAlertDialog(context);
			// Must come before setContentView, which happens at the end of create.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.my_alert_dialog, null);
			((TextView) layout.findViewById(R.id.alertTitle)).setText(title);
			// Passing true attaches the inflated list layout to the custom container and returns
			// that container, which is why the ListView is looked up through it.
			View select = inflater.inflate(R.layout.huz_select_dialog, (ViewGroup) layout.findViewById(R.id.custom), true);
			ListView list = (ListView) select.findViewById(R.id.my_select_dialog_listview);
			list.setAdapter(new ArrayAdapter<String>(context, R.layout.huz_select_dialog_singlechoice,
					android.R.id.text1, items));
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Marks the preselected row, e.g. checkedItem 1 shows the second item as chosen.
			list.setItemChecked(checkedItem, true);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Item clicks report the position but do not close the dialog; only the two
					// buttons dismiss it.
					itemListener.onClick(dialog, position);
				}
			});
			setButton(dialog, (Button) layout.findViewById(R.id.button1), positiveText, positiveListener,
					DialogInterface.BUTTON_POSITIVE);
			// button2 is wired as the negative button, passing BUTTON_NEGATIVE as the which code.
			setButton(dialog, (Button) layout.findViewById(R.id.button2), negativeText, negativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void setButton(final MyAlertDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before dismiss, so it still sees the dialog showing.
					listener.onClick(dialog, which);
					dialog.dismiss();
				}
			});
		}
	}
}
