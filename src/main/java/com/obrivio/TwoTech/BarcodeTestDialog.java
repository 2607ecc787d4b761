/*
 * An activity that displays barcodes delivered by the scanner library's broadcast listeners.
 * onCreate binds the layout, hooks up the clear button and the floating-button toggle, then starts
 * both listeners. Only the data listener acts: it reads the "serial" extra, logs it through
 * receivedBarcode and writes it into the text field. The toggle keeps its own on/off flag and
 * sends each new value to BarcodeManualControl.
 */
package com.obrivio.TwoTech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obrivio.mVMDT.R;
import com.obrivio.mVMDT.mVMDT;
import com.rensalix.n5library.BarcodeScanner.BarcodeConfiguration;
import com.rensalix.n5library.BarcodeScanner.BarcodeManualControl;
import com.rensalix.n5library.client.BarcodeDataListener;
import com.rensalix.n5library.client.BarcodeListener;

public class BarcodeTestDialog extends Activity {

	Context mContext;
    EditText mEditTextBarcode;
    Button mButtonClearBarcode;
    Button mInvertFloatingButton;
    /**
     * Local record of the last state sent to SetFloatingButton; because it starts at false, the
     * first tap sends true.
     */
    boolean mbFloatingButtonOn = false;;

    private BarcodeConfiguration mBarcodeConfiguration = new BarcodeConfiguration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Barcode Test");
        mContext = getApplicationContext();
        setContentView(R.layout.activity_barcode_scanner);
        mEditTextBarcode = (EditText)findViewById(R.id.editTextBarcode);
        mButtonClearBarcode = (Button)findViewById(R.id.buttonClearBarcode);
        mInvertFloatingButton = (Button)findViewById(R.id.buttonFloatToggle);
        mInvertFloatingButton.setOnClickListener(ToggleFloatingButton);
        mButtonClearBarcode.setOnClickListener(ClearBarcode);
        // The listeners are created in field initializers with this activity but only start
        // receiving here. That happens after mEditTextBarcode is assigned, since the data callback
        // writes into it.
        barcodeComplete.startListening();
        barcodeDataComplete.startListening();
    }

    private View.OnClickListener ToggleFloatingButton = new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
            if(!mbFloatingButtonOn)
                mbFloatingButtonOn = true;
            else
                mbFloatingButtonOn = false;
            BarcodeManualControl.SetFloatingButton(mbFloatingButtonOn);
        }
    };

    private View.OnClickListener ClearBarcode = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            mEditTextBarcode.setText("");
        }
    };

    /**
     * Registered alongside the data listener but ignores its broadcasts; the scanned value arrives
     * only through barcodeDataComplete.
     */
    private BarcodeListener barcodeComplete = new BarcodeListener(this){
        @Override
        public void onReceive(Context context, Intent intent){
        }
    };

    private BarcodeDataListener barcodeDataComplete = new BarcodeDataListener(this){
        @Override
        public void onReceive(Context context, Intent intent){
            Log.d("N5Example", "BARCODE DATA COMPLETED");
            // getStringExtra gives null when the extra is absent, and the log lines then print
            // "null" through string concatenation.
            String barcode = intent.getStringExtra("serial");
            Log.d("N5Example", "BARCODE DATA COMPLETE: " + barcode);
            Log.d("N5Example", "BARCODE is [" + barcode + "]");
            receivedBarcode(barcode);
            mEditTextBarcode.setText(barcode);
        }
    };

    @Override
    protected void onStop()
    {
        Log.d("Barcode Test","onStop");
        mVMDT sharedState = new mVMDT();
        sharedState.cmndTestScan = false;

        super.onStop();
    }

    public void receivedBarcode(String barcode)
    {
        Log.d("N5Example", "RECEIVED is [" + barcode + "]");
    }

}
