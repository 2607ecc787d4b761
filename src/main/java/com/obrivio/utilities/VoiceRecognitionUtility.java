package com.obrivio.utilities;

import android.util.Log;
import android.webkit.WebView;

import java.util.Hashtable;

public class VoiceRecognitionUtility
{
    public static final String ComFindReservations = "find reservations";
    public static final String ComFindReservation = "find reservation";
    public static final String ComFindRes = "find red";

    /**
     * Process a voice command.
     *
     * @param voiceCommand
     * @param viewBrowser
     */
    public static void ProcessVoiceCommand(String voiceCommand, WebView viewBrowser)
    {
        String command = voiceCommand.toLowerCase();

        Log.d("mVMDT", "Got a voice command [" + command + "]");

        //  Here are the commands
        if (command.startsWith(ComFindReservations) || command.startsWith(ComFindReservation))
        {
            //  Pull off the initial piece of text
            String parameters = command.replace(ComFindReservations, "");
            parameters = parameters.replace(ComFindReservation, "");

            //  ... and process the find
            ProcessFindRes2(parameters, viewBrowser);
        }

        //  This is just to test a field entry test
        if (command.equals("bob is a dumb ass"))
        {
            String testIDComm = "javascript:alert('I Agree')";
            viewBrowser.loadUrl(testIDComm);
        }
    }

    /**
     * Process a "find reservations" command.
     * @param parameters
     * @param viewBrowser
     */
    public static void ProcessFindRes(String parameters, WebView viewBrowser)
    {
        Log.d("mVMDT", "Finding reservations [" + parameters + "]");
        String reservationId = "";

        //  Test is by id
        if (parameters.startsWith(" with id "))
        {
            reservationId = parameters.substring(" with id".length());

            String s = String.format("javascript:findResWithParams(\"OptResID\", \"%s\", \"Any\", \"\", \"\", \"APPEND\");", escapeForJs(reservationId));
            viewBrowser.loadUrl(s);
        }

        //  Test is by identification
        else if (parameters.startsWith(" with identification"))
        {
            reservationId = parameters.substring(" with identification".length());

            Log.d("mVMDT", "Finding reservation with id " + reservationId);

            String s = String.format("javascript:findResWithParams(\"OptResID\", \"%s\", \"Any\", \"\", \"\", \"APPEND\");", escapeForJs(reservationId));
            viewBrowser.loadUrl(s);
        }
    }

    /**
     * Process a "find reservations" command.
     * @param parameters
     * @param viewBrowser
     */
    public static void ProcessFindRes2(String parameters, WebView viewBrowser)
    {
        String key = "";
        String value = "";
        Hashtable<String, String> findResHash = new Hashtable<String, String>();
        String[] words = parameters.split(" ");

        for (int i = 0; i < words.length; i++)
        {
            if (words[i].equals("with") || words[i].equals("by"))
            {
                //  We just completed a key/value pair so add it to the hash table
                findResHash.put(key, value);
                Log.d("mVMDT", "Putting [" + value + "] for key [" + key + "]");
                key = "";
                value = "";
                continue;
            }

            if ((key.length() == 0) && ((words[i].equals("identification") || words[i].equals("id") || words[i].equals("ip")) || words[i].equals("heidi")))
            {
                //  We already put the the last key/value pair in the has so now we can accept a new one
                key = "id";
                continue;
            }
            else if ((((i + 1) < words.length) && words[i].equalsIgnoreCase("i") && words[i + 1].equals("p")) || (((i + 1) < words.length) && words[i].equalsIgnoreCase("i") && words[i + 1].equals("d")))
            {
                //  We already put the the last key/value pair in the has so now we can accept a new one
                key = "id";

                //  Skip the next word... it is part of this key
                i++;
                continue;
            }
            else if ((key.length() == 0) && words[i].equals("name"))
            {
                //  We already put the the last key/value pair in the has so now we can accept a new one
                key = "name";
                continue;
            }
            else if (key.length() > 0)
            {
                //  We have a key so the current word must be part of the value
                value += String.format(key.equals("name") && value.length() > 0 ? " %s" : "%s", words[i]);
            }
        }

        Log.d("mVMDT", String.format("End of loop key [%s] Value [%s]", key, value));

        //  The last key/value pair will still be in the pair so add it to the hash table
        if ((key.length() > 0) && (value.length() > 0))
        {
            Log.d("mVMDT", "Putting [" + value + "] for key [" + key + "]");
            findResHash.put(key, value);
        }

        String findByString = "";
        String findByValue = "";

        if (findResHash.containsKey("id"))
        {
            findByString = "\"OptResID\"";
            findByValue = findResHash.get("id");
        }
        else if (findResHash.containsKey("name"))
        {
            findByString = "\"OptResName\"";
            findByValue = findResHash.get("name");
        }

        //  What are we finding?
        if (findByString.length() > 0)
        {
            Log.d("mVMDT", "Going to find reservations by id [" + findResHash.get("id") + "]");

            String javaScriptToRun = String.format("javascript:findResWithParams(%s, \"%s\", \"Any\", \"\", \"\");", findByString, escapeForJs(findByValue));
            Log.d("mVMDT", "javascript is " + javaScriptToRun);
            viewBrowser.loadUrl(javaScriptToRun);
        }
    }

    //  Escapes text so it can be placed inside a double quoted JavaScript string literal
    private static String escapeForJs(String text)
    {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
