/*
 * A frameless, full-screen dialog fragment that shows one barcode test message and sets the host
 * activity's cmndTestScan flag while it is alive. onCreate sets the flag to true, and both onStop
 * and onDestroy set it back to false. The host must be an mVMDT, because every hook casts
 * getActivity() to it. addMessage works only after onCreateView has assigned msgTXV.
 */
package com.obrivio.TwoTech;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrivio.mVMDT.R;
import com.obrivio.mVMDT.mVMDT;

public class BarcodeDebugDialog extends DialogFragment {
	ScrollView sv;
	LinearLayout llay;
	TextView msgTXV;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.theme);
        ((mVMDT)getActivity()).cmndTestScan = true;

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.barcode_dialog, container);
		sv = (ScrollView)view.findViewById(R.id.scrollView1);
		llay = (LinearLayout)view.findViewById(R.id.msgView);
		msgTXV = (TextView)view.findViewById(R.id.msgTextView);

		msgTXV.setText("Barcode Test");
        // FILL gravity stretches the dialog window over the screen, matching the no-frame style
        // chosen in onCreate.
        getDialog().getWindow().getAttributes().gravity = Gravity.FILL;
		return view;
	}

    @Override
    public void onDestroy()
    {
        Log.d("Barcode TEST", "onDestroy");
        ((mVMDT)getActivity()).cmndTestScan = false;
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        Log.d("Barcode Test","onStop");
        ((mVMDT)getActivity()).cmndTestScan = false;
        super.onStop();
    }
	
	/**
	 * Each call replaces the previous message rather than appending to it.
	 */
	public void addMessage(String msg)
	{	
		msgTXV.setText(msg);
	}
}
