/*
 * Loads a native library by name. When a Context has been stored it goes through ReLinker, and
 * otherwise it falls back to System.loadLibrary. sEnableLoger picks a ReLinker instance with an
 * attached logger, but that logger's log method discards every message.
 */
package com.renvozo.mtsoloader;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

public class MTSoloader {
    private static boolean sEnableLoger;
    private static Context sContext;

    public static void loadLibrary(String libName){
        if(sContext!=null) {
            if (sEnableLoger) {
                ReLinker.log(new ReLinker.Logger() {
                    @Override
                    public void log(String message) {
                    }
                }).loadLibrary(sContext, libName);
            } else {
                ReLinker.loadLibrary(sContext, libName);
            }
        }else{
            //without a context, fall back to the system loader
            System.loadLibrary(libName);
        }
    }
}
