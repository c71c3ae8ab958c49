/*
 * Reuses one shared Toast. Later calls only change its text and show it again when it is not on
 * screen, and the first call's length is kept.
 */
package com.velbebex;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    static Toast mToast;
    public static void show(Context cont, String text, int length)
    {
        if(mToast==null)
        {
            mToast = Toast.makeText(cont,text,length);
            mToast.show();
        }
        else if(mToast.getView()==null || !mToast.getView().isShown())
        {
            mToast.setText(text);
            mToast.show();
        }
    }
}
