/*
 * Logs each string given to setData at debug level, nothing more.
 */
package com.daldatix.printerlib;

import android.util.Log;

public class DummyClass {

    public void setData(String s){
        Log.d("uuuuu", "setData: "+s);
    }

}
