package com.rensalix.n5library;

import static com.rensalix.n5library.N5TestSupport.idle;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obrivio.TwoTech.PrinterNSScan;
import com.obrivio.stubs.N5ServiceStandIn;
import com.rensalix.n5library.BarcodeScanner.BarcodeConfiguration;
import com.rensalix.n5library.BarcodeScanner.BarcodeManualControl;
import com.rensalix.n5library.BarcodeScanner.BarcodeSetting;
import com.rensalix.n5library.MagneticStripeReader.MSRSecurity;
import com.rensalix.n5library.client.BarcodeDataListener;
import com.rensalix.n5library.client.MSRDataListener;
import com.rensalix.n5library.client.N5State;
import com.rensalix.n5library.leds.LEDColor;
import com.rensalix.n5library.leds.LEDControl;
import com.rensalix.n5library.peripheralpower.PeripPwrControl;
import com.rensalix.n5library.peripheralpower.PeripPwrSetting;
import com.rensalix.n5library.printer.Code128CodeSets;
import com.rensalix.n5library.printer.PrtBarcodeRequest;
import com.rensalix.n5library.printer.PrtSeekRequest;
import com.rensalix.n5library.printer.PrtStatus;
import com.rensalix.n5library.printer.PrtTextStream;
import com.rensalix.protocol.CommandCode;
import com.rensalix.util.PeriodicTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class N5LibraryTest
{
    private Application app;
    private N5ServiceStandIn device;
    private final List<Object> heard = new ArrayList<Object>();

    @Before
    public void setUp()
    {
        // N5State is static and outlives each test's application.
        N5State.setPrintCover( false );
        N5State.setServiceId( null );
        N5State.setKeymapId( null );
        N5State.setHotSwapFullPercent( -1 );
        app = RuntimeEnvironment.getApplication();
        device = N5TestSupport.bindStandIn( app );
        N5Library.initialize( app );
    }

    @After
    public void tearDown()
    {
        N5Library.close();
        idle();
    }

    private String printed()
    {
        return new String( device.getPrinted(), StandardCharsets.ISO_8859_1 );
    }

    @Test
    public void platformTurnsAvailableAndReadyListenerSetsLed()
    {
        // As mVMDT's N5ReadyHandler: on ready, check the platform and light LED 0.
        new N5ReadyListener( app, "com.rensalix.n5library.client.ACTION_N5_READY" )
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                heard.add( N5Information.isPlatformAvailable() );
                new LEDControl().setLED( 0, LEDColor.getByValue( 4 ) );
            }
        }.startListening();
        assertFalse( N5Information.isPlatformAvailable() );
        idle();
        assertEquals( true, heard.get( 0 ) );
        assertEquals( Short.valueOf( (short)4 ), device.getLedColor( 0 ) );
    }

    @Test
    public void demoReceiptReachesPrinterAndDoneHandlerStops()
    {
        idle();
        assertFalse( PrtStatus.isCoverOpen() );
        device.setCoverOpen( true );
        idle();
        assertTrue( PrtStatus.isCoverOpen() );

        PrinterNSScan job = new PrinterNSScan();
        job.printDemoTextForNSScan( app );
        Object doneHandler = ReflectionHelpers.getField( job, "doneHandler" );
        Map<?, ?> local = ReflectionHelpers.getField( LocalBroadcastManager.getInstance( app ), "mReceivers" );
        assertTrue( local.containsKey( doneHandler ) );
        idle();

        String p = printed();
        // Font 1, emphasis and double height around the title, cleared before its newline.
        assertTrue( p, p.contains( "\u001bF\u0001\u001bE\u0001\u001bH\u0001        Acme Transit Co\u001bH\u0000\u001bE\u0000\n       100 Main Ave\n" ) );
        assertTrue( p, p.contains( "\u001bF\u0002DROP OFF STATE:  PENNSYLVANIA\n" ) );
        assertTrue( p, p.contains( "\u001bJ\u0078" ) );
        assertEquals( 10, device.getContrast() );
        assertEquals( 4, device.getGraphics().size() );
        assertArrayEquals( bytes( 0x1B, 'Z', 0x32, 11, 60, 104, 'D', 'F', '0', '5', '9', '3', '5', '2', 'G', 'T' ), device.getBarcodes().get( 0 ) );
        // The poller's requests may come in between; the job ends after its last data.
        List<CommandCode> req = device.getRequests();
        assertTrue( req.lastIndexOf( CommandCode.PRINT_OP_EOJ ) > req.lastIndexOf( CommandCode.PRINT_DATA ) );
        assertFalse( local.containsKey( doneHandler ) );
    }

    @Test
    public void barcodePrintSendsTextCode128Code39AndEndOfJob()
    {
        idle();
        new PrinterNSScan().printBarcodeForNSScan( "AB-12", app );
        idle();
        assertTrue( printed().endsWith( "\n\n\n\u001bF\u0000AB-12\n\n\n\n\n\n\n\n\n\n" ) );
        assertArrayEquals( bytes( 0x1B, 'Z', 0x32, 6, 60, 104, 'A', 'B', '-', '1', '2' ), device.getBarcodes().get( 0 ) );
        assertArrayEquals( bytes( 0x1B, 'Z', 0x31, 5, 60, 'A', 'B', '-', '1', '2' ), device.getBarcodes().get( 1 ) );
        assertEquals( 2, device.getBarcodes().size() );
        List<CommandCode> req = device.getRequests();
        assertTrue( req.lastIndexOf( CommandCode.PRINT_OP_EOJ ) > req.lastIndexOf( CommandCode.PRINT_DATA ) );
    }

    @Test
    public void barcodeValidationRejectsWithoutSending()
    {
        idle();
        // Lowercase is outside the Code 39 / Code 128 set: the scanned text is printed, no barcode.
        new PrinterNSScan().printBarcodeForNSScan( "ab12", app );
        assertFalse( PrtBarcodeRequest.code39( "", true, 60 ) );
        assertFalse( PrtBarcodeRequest.code128( "A_B", true, 60, Code128CodeSets.CODE128_CODESET_B ) );
        assertFalse( PrtBarcodeRequest.code39( "AB", true, 0 ) );
        idle();
        assertTrue( printed().contains( "ab12" ) );
        assertTrue( device.getBarcodes().isEmpty() );
        // A height over 255 is clamped.
        assertTrue( PrtBarcodeRequest.code39( "A", false, 300 ) );
        idle();
        assertArrayEquals( bytes( 0x1B, 'z', 0x31, 1, 255, 'A' ), device.getBarcodes().get( 0 ) );
    }

    @Test
    public void seeksComeAfterTextWrittenBeforeThem() throws IOException
    {
        idle();
        PrtTextStream.write( "AB" );
        assertTrue( PrtSeekRequest.forwardSeek( 3 ) );
        PrtTextStream.write( "CD" );
        assertTrue( PrtSeekRequest.reverseSeek( 2 ) );
        idle();
        assertEquals( "ABCD", printed() );
        assertEquals( Arrays.asList( (short)3, (short)-2 ), device.getSeeks() );
        List<CommandCode> req = device.getRequests();
        int fwd = req.indexOf( CommandCode.PRINT_OP_SEEK );
        assertTrue( req.subList( 0, fwd ).contains( CommandCode.PRINT_DATA ) );
        assertTrue( req.subList( fwd, req.lastIndexOf( CommandCode.PRINT_OP_SEEK ) ).contains( CommandCode.PRINT_DATA ) );
    }

    @Test
    public void oneShotTaskRunsOnce() throws InterruptedException
    {
        final int[] runs = { 0 };
        PeriodicTask task = new PeriodicTask( -1 )
        {
            @Override
            public void doWork()
            {
                runs[0]++;
            }
        };
        task.start();
        Thread.sleep( 300 );
        task.stop();
        assertEquals( 1, runs[0] );
    }

    @Test
    public void msrSwipeNeedsCodeAndPower()
    {
        new MSRDataListener( app )
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                heard.add( intent.getByteArrayExtra( "MSRData" ) );
            }
        }.startListening();
        idle();
        byte[] card = "%B4111111111111111^DOE/JOHN^2512?\r".getBytes( StandardCharsets.ISO_8859_1 );

        assertTrue( MSRSecurity.enableSwipe( 187, 35911 ) );
        idle();
        device.swipeCard( card );
        idle();
        assertEquals( 1, heard.size() );
        assertArrayEquals( card, (byte[])heard.get( 0 ) );

        assertFalse( MSRSecurity.enableSwipe( 187, 35910 ) );
        idle();
        device.swipeCard( card );
        idle();
        assertEquals( 1, heard.size() );

        new PeripPwrControl().setSetting( PeripPwrSetting.MAGNETICSTRIPEREADER, false );
        idle();
        assertEquals( 0x3C, device.getPowerSetting() );
        assertFalse( MSRSecurity.enableSwipe( 187, 35911 ) );
        idle();
        assertFalse( device.isMsrDataEnabled() );
    }

    @Test
    public void barcodeReaderScanSettingAndFloatingButton()
    {
        new BarcodeDataListener( app )
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                heard.add( intent.getStringExtra( "serial" ) );
            }
        }.startListening();
        idle();
        device.scanBarcode( "DF059352GT" );
        BarcodeManualControl.SetFloatingButton( true );
        BarcodeConfiguration config = new BarcodeConfiguration();
        config.setSetting( BarcodeSetting.LOWERBUTTON, true );
        idle();
        assertEquals( Arrays.asList( "DF059352GT" ), heard );
        assertTrue( device.isFloatingButton() );
        assertTrue( config.getSetting( BarcodeSetting.LOWERBUTTON ) );
    }

    @Test
    public void statusPollerRefreshesState() throws InterruptedException
    {
        idle();
        // The poller thread sends the due requests once a second.
        for( int i = 0; i < 50 && N5State.getHotSwapFullPercent() < 0; i++ )
        {
            Thread.sleep( 100 );
            idle();
        }
        assertEquals( 100, N5State.getHotSwapFullPercent() );
        assertEquals( "N5ServiceStandIn", N5Information.getServiceIdentity() );
        assertEquals( "N5-STANDARD", N5State.getKeymapId() );
        assertEquals( 2, N5Information.listMicrocontrollerIdentities().length );
        assertEquals( 30.0, N5State.getPrinterTemperature(), 0.0 );
    }

    private static byte[] bytes( int... v )
    {
        byte[] b = new byte[v.length];
        for( int i = 0; i < v.length; i++ )
            b[i] = (byte)v[i];
        return b;
    }
}
