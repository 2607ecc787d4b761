package com.obrivio.utilities;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkZip;
import com.obrivio.structures.HWebLogging;

public class ZipUtilities
{
    // Do this one time, typically in the program's initialization section.
    static {
        System.loadLibrary("chilkat");
    }

    /**
     * Zip up a directory into a byte array.
     * @param dir
     * @param logging
     * @return Byte array with the contents
     */
    public static byte[] zipFolder(String dir, HWebLogging logging)
    {
        byte[] bytes = null;
        boolean success;
        String result = "";

        CkZip zip = new CkZip();
        success = zip.UnlockComponent("CHILKAT_UNLOCK_CODE");
        if (success != true)
        {
            result += zip.lastErrorText() + "\n";
            logging.loge("Got an error zipping:  " + result);
        }
        else
        {
            //  Create a new zip file
            success = zip.NewZip("tmp.zip");
            if (success != true)
            {
                result += zip.lastErrorText() + "\n";
                logging.loge("Got an error zipping:  " + result);
            }
            else
            {
                //  Add the contents of the passed directory including any sub directories
                boolean                 recurse = true;
                success = zip.AppendFiles(dir, recurse);
                if (success != true)
                {
                    result += zip.lastErrorText() + "\n";
                    logging.loge("Got an error zipping:  " + result);
                }
                else
                {
                    //  Write the zip to a byte array.
                    CkByteData bData = new CkByteData();
                    success = zip.WriteToMemory(bData);
                    if (success != true)
                    {
                        result += zip.lastErrorText() + "\n";
                        logging.loge("Got an error zipping:  " + result);
                    }
                    else
                    {
                        result += "Zip Created!\n";
                        logging.logi("Successfully zipped directory dir [%s]", dir);
                        bytes = bData.toByteArray();
                    }
                }
            }
        }

        return bytes;
    }
}
