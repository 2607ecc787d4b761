/*
 * A printer test dialog for the host activity. Its Print button sends a fixed marked-up sample to
 * mVMDT.printTemplateText and passes the dialog as the PrinterDiagnostics receiver. Each
 * diagnostics callback then becomes a grey row added to a scrolling list. The host must be an
 * mVMDT, since the click handler casts getActivity() to it. onCreateView must have run before
 * callbacks arrive, because addMessage writes into the llay and sv views found there.
 */
package com.obrivio.component;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrivio.mVMDT.R;
import com.obrivio.mVMDT.mVMDT;
import com.obrivio.structures.PrinterBase;

public class PrinterDebugDialog extends DialogFragment implements PrinterBase.PrinterDiagnostics {

	LinearLayout llay;
	ScrollView sv;
	/**
	 * Fragments are recreated by the framework through this no-argument constructor, so it must
	 * stay public and empty.
	 */
	public PrinterDebugDialog(){}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.theme);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
             Bundle savedInstanceState) {
		Log.i("PrinterDialog", "OnCreate");
		View v = inflater.inflate(R.layout.printer_dialog, container);
		final Button btnPrint = (Button)v.findViewById(R.id.btnPrint);
		// The fragment itself is captured so the click handler can pass it as the diagnostics
		// target.
		final PrinterDebugDialog dialog = this;
		btnPrint.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				mVMDT app = (mVMDT)getActivity();
				// The tags in this sample are read by printTemplateText, not by this class.
				String Text = "\n<B>This is a printer test</B>\n"
						+ "\t  <BARCODE>123456</BARCODE>"
						+ "<C>TEST Customer COPY\n</C>"
						+ "<R>TESTING: </R><U>The printer is printing</U>\n"
						+ "<I>11/11/2020 at 11:00 </I>\n\n"
						+ "<FONT2>CC Name: John Doe</FONT2>\n"
						+ "<B><I>CC: XXXX-XXXX-XXXX-XXXX\n\nFare: $0.00</I>\n"
						+ "Grat: $0.00</B>\n"
						+ "<SMALL>Total: $0.00</SMALL>\n\n\n"
						+ "Transportation Service INC, Inc.\n"
						+ "555-555-0505\n\nDRIVER: 100200\n\t "
						+ "<QRCODE>123457</QRCODE>\n\n\n\n";
				app.printTemplateText(Text, dialog);
			}
		});
        sv = (ScrollView)v.findViewById(R.id.scrollView1);
        llay = (LinearLayout)v.findViewById(R.id.msgView);
        // Pins the dialog window to the top-left and lets it fill the screen.
        getDialog().getWindow().getAttributes().gravity = Gravity.TOP | Gravity.LEFT | Gravity.FILL  ;
        return v;
    }

	/**
	 * Callbacks may arrive on other threads, so the view is changed on the UI thread. A callback
	 * that arrives once the dialog is no longer attached shows nothing.
	 */
	public void addMessage(final String msg) {
		Log.i("PrinterDialog", "addMessage ");
		// A callback that arrives after the fragment is detached has no activity, so it is
		// dropped.
		final Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable(){
			public void run() {
				LinearLayout ll = new LinearLayout(activity);
				ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				TextView detail = new TextView(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
				params.leftMargin = 10;
				detail.setLayoutParams(params);
				detail.setText(msg);
				detail.setTextColor(Color.BLACK);
				ll.addView(detail);
				ll.setBackgroundColor(Color.LTGRAY);
				// Each message gets its own full-width row inside llay, with a 10 px left margin
				// on the text.
				llay.addView(ll);
				llay.invalidate();
				llay.requestLayout();
				// Scrolls toward the end so the newest row is visible.
				sv.scrollTo(0,  sv.getBottom());
			}
		});
		
	}

	/**
	 * Each callback turns into one row; printerMessage shows its text unchanged.
	 */
	@Override
	public void foundBTDevice(String name, String macAddress) {
		Log.i("PrinterDialog", "Found BT Device");
		addMessage("Found device [" + name + "] with mac address [" + macAddress + "]");
		
	}
	@Override
	public void printingStarted() {
		Log.i("PrinterDialog", "Printing Started");
		addMessage("Printing Started");
	}
	@Override
	public void printingFinished() {
		addMessage("Printing Finished");
		
	}
	@Override
	public void printerConnected() {
		addMessage("Printer Connected");
		
	}
	@Override
	public void printerMessage(String msg) {
		addMessage(msg);
		
	}
}
