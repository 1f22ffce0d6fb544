/*
 * The start: Robolectric, the host here, creates MainActivity as Android would, and this prints
 * what the screen shows. It is no test and asserts nothing; `mvn test` leaves it out (see README).
 */
package com.example.k750_lhtest;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

	/**
	 * setup() creates, starts and resumes the activity, so its views are printed in the state a
	 * user first sees, walked from the content root.
	 */
	@Test
	public void show()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view)
	{
		// Spinner is tested first because it is itself a ViewGroup and would otherwise be walked
		// into; the TextView branch also covers buttons and check boxes, printed under their own
		// class name, and any other leaf view prints nothing.
		if (view instanceof Spinner)
		{
			Spinner spinner = (Spinner)view;
			StringBuilder entries = new StringBuilder();
			for (int i=0; i<spinner.getCount(); i++)
			{
				entries.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
			}
			System.out.println("Spinner: [" + entries + "] selected " + spinner.getSelectedItem() + state(view));
		}
		else if (view instanceof TextView)
		{
			TextView text = (TextView)view;
			// The hint, in parentheses, shows only for a view that has a hint and empty text.
			String shown = text.getHint() != null && text.getText().length() == 0 ? "(" + text.getHint() + ")" : text.getText().toString();
			System.out.println(view.getClass().getSimpleName() + ": " + shown + state(view));
		}
		else if (view instanceof ViewGroup)
		{
			for (int i=0; i<((ViewGroup)view).getChildCount(); i++)
			{
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}

	private static String state(View view)
	{
		// A disabled, unchecked check box gets " [disabled] [unchecked]".
		String state = view.isEnabled() ? "" : " [disabled]";
		if (view instanceof CompoundButton)
		{
			state += ((CompoundButton)view).isChecked() ? " [checked]" : " [unchecked]";
		}
		return state;
	}
}
