/*
 * Shows a Base64-encoded constant to the user as four consecutive long toasts, decoding the same
 * string afresh before each one.
 */
package com.ralsanix.support;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

public class NativeActivity {
    /**
     * Needs a Context that can display toasts; each show() call enqueues a separate toast.
     */
    public static void InfoBox(Context context) {

        byte[] bytes = Base64.decode("NVBMQVkuUlU=", Base64.DEFAULT);
        // Converts the decoded bytes with the platform default charset.
        String decodedString = new String(bytes);
        Toast.makeText(context, decodedString, Toast.LENGTH_LONG).show();

        // Repeats the decode-and-toast steps for the second of four identical messages.
        byte[] bytes1 = Base64.decode("NVBMQVkuUlU=", Base64.DEFAULT);
        String decodedString1 = new String(bytes1);
        Toast.makeText(context, decodedString1, Toast.LENGTH_LONG).show();

        byte[] bytes2 = Base64.decode("NVBMQVkuUlU=", Base64.DEFAULT);
        String decodedString2 = new String(bytes2);
        Toast.makeText(context, decodedString2, Toast.LENGTH_LONG).show();

        byte[] bytes3 = Base64.decode("NVBMQVkuUlU=", Base64.DEFAULT);
        String decodedString3 = new String(bytes3);
        Toast.makeText(context, decodedString3, Toast.LENGTH_LONG).show();
    }
}
