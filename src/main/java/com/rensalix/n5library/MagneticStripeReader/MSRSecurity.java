/*
 * Allows magnetic stripe data only when the reader's peripheral power is on, the platform is
 * available and the auth code matches one computed from the key. The pass or fail result is always
 * sent to the service as the data-enable flag.
 */
package com.rensalix.n5library.MagneticStripeReader;

import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.ServiceLocator;
import com.rensalix.n5library.peripheralpower.PeripPwrControl;
import com.rensalix.n5library.peripheralpower.PeripPwrSetting;

public class MSRSecurity
{
    public static boolean enableSwipe(int key, int authCode)
    {
        boolean success = false;

        PeripPwrControl ppCtl = new PeripPwrControl();

        success = (ppCtl.getSetting(PeripPwrSetting.MAGNETICSTRIPEREADER) && N5Information.isPlatformAvailable());

        if( success )
        {
            // For example, key 2 gives 4 + 10 + 7 = 21, so only authCode 21 passes.
            final int GEN_CODE = ((key*key) + 5*key + 7);

            success = (GEN_CODE == authCode);
        }

        // Sent on failure as well, so a failed check turns stripe data off.
        ServiceLocator.getServiceClient().setMsrDataEnable(success);

        return success;
    }

    public static void disableSwipe()
    {
        ServiceLocator.getServiceClient().setMsrDataEnable(false);
    }
}
