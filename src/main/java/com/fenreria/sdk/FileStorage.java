/*
 * Stores strings and Gson-serialized objects in the app's private files. readObject and
 * writeObject wrap readFile and writeFile and share one naming policy, so an object written by
 * writeObject parses back the same way. Failures are logged or printed and turned into null or a
 * silent no-op, never thrown to the caller.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Provide read/write function for string file.
 */
public class FileStorage {

    /**
     * Read a file and parse its JSON content into an object.
     * @return the parsed object; null if reading or parsing failed.
     */
    public static <T> T readObject(Context context, String fileName, Class<T> fileType) {
        // Checked here because readFile dereferences context without a guard.
        if (context == null) return null;
        final String json = readFile(context, fileName);
        if (json == null) return null;
        // Fields without @SerializedName map to lowercase underscore keys, e.g. a field marketUrl
        // is read from "market_url"; annotated fields keep their given names.
        final Gson gson = new GsonBuilder().setFieldNamingPolicy(
                FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        T object;
        try {
            object = gson.fromJson(json, fileType);
        } catch (JsonSyntaxException e) {
            object = null;
        }
        return object;
    }

    /**
     * Read file, return its content.
     * @return file content; null if failed. Possibly empty string.
     */
    public static String readFile(Context context, String fileName) {
        try {
            StringBuilder ret = new StringBuilder();

            InputStream inputStream = context.openFileInput(fileName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                // readLine strips line endings, so the lines are joined with no separator: a file
                // holding "a\nb" returns "ab".
                while ((receiveString = bufferedReader.readLine()) != null) {
                    ret.append(receiveString);
                }

                inputStream.close();
            }

            // A file that exists but is empty returns "" rather than null.
            return ret.toString();
        }
        catch (FileNotFoundException e) {
            Log.e("SerializeObject", "FileNot Found in ReadSettings filename = " + fileName);
        } catch (IOException e) {
            Log.e("SerializeObject", "IO Error in ReadSettings filename = " + fileName);
        }

        return null;
    }

    public static void writeObject(Context context, String fileName, Object object) {
        if (context == null) return;
        // Same policy as readObject, so keys written here match the keys read back.
        final Gson gson = new GsonBuilder().setFieldNamingPolicy(
                FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        final String json = gson.toJson(object);
        writeFile(context, json, fileName);
    }

    /**
     * Write string to file.
     * @param str String data.
     */
    public static void writeFile(Context context, String str, String fileName) {
        OutputStreamWriter outputStreamWriter = null;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name rather than appending.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(fos);
            outputStreamWriter.write(str);
            outputStreamWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

}
