/*
 * Thin static helpers that store and read string and integer values in one private
 * SharedPreferences file named after the app's package, reached through the context held by
 * MainApplication. Every call looks the file up again, so writes from one method are visible to
 * reads from another without any shared field here.
 */
package com.valbenia.engbird.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.valbenia.engbird.MainApplication;

public class SimpleSharedPreferences {

    public static void putString( String key, String value){
        // The file name is the package name and the mode is private, so all four methods read and
        // write the same store.
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= sharedPreferences.edit();
        editor.putString(key,value);
        // commit() writes synchronously before returning, so a following get sees the value.
        editor.commit();//提交修改
    }

    public static void putInteger(String key, int value){
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= sharedPreferences.edit();
        editor.putInt(key,value);
        editor.commit();//提交修改
    }

    public static String getString(String key, String defValue){
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getPackageName(), Context.MODE_PRIVATE);
        // Returns defValue when the key has never been written.
        return sharedPreferences.getString(key, defValue);
    }

    public static int getInteger(String key, int defValue){
        SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getPackageName(), Context.MODE_PRIVATE);
        // A key stored as a string cannot be read here; SharedPreferences throws
        // ClassCastException on a type mismatch.
        return sharedPreferences.getInt(key, defValue);
    }
}
