/*
 * Reads device identity for the app: Android system properties, Build fields and whether one
 * package is installed and enabled. getSystemProperty is the single property reader, and
 * getFirstSystemProperty tries several names in order. The model and brand helpers feed it
 * property names read from app resources, so those names can change without code edits. Every
 * method is static and keeps no state.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

public class DeviceUtils {

    /**
     * Returns the property's value, or null when both the reflective call and the getprop fallback
     * fail.
     */
    public static final String getSystemProperty(String name) {
        String prop = null;
        //Try to read the property via reflection first, fall back to the getprop binary
        try {
            // Calls the hidden android.os.SystemProperties.get(String) through reflection, with a
            // null receiver because the method is static.
            prop = (String)Class.forName("android.os.SystemProperties")
                    .getDeclaredMethod("get", String.class)
                    .invoke(null, name);
        } catch (final ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();

            try {
                // Runs getprop with the name as its only argument and keeps just the first output
                // line; readLine gives null when the process prints nothing.
                Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/getprop", name});
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                prop = bufferedReader.readLine();
                bufferedReader.close();
                process.destroy();
            } catch (final IOException e1) {
                e1.printStackTrace();
            }
        }

        return prop;
    }

    /**
     * Returns the first value that is neither null nor empty, or null when none qualifies or no
     * names are given; e.g. for names A, B, C with A empty and B set, B's value is returned and C
     * is never read.
     */
    public static final String getFirstSystemProperty(final String... properties) {
        for(final String property: properties) {
            final String value = getSystemProperty(property);

            if(!TextUtils.isEmpty(value)) {
                return value;
            }
        }

        return null;
    }

    public static final boolean isSonyDevice() {
        // True only when the brand contains "sony" in any letter case and the API level is at
        // least 23.
        return Build.BRAND.toLowerCase().contains("sony")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static final boolean isNetflixEnabled(final Context context) {
        try {
            // Flag 0 asks for no extra data; a package that is not installed throws
            // NameNotFoundException, which ends in false.
            final ApplicationInfo netflixInfo = context.getPackageManager().getApplicationInfo("com.netflix.ninja", 0);
            return netflixInfo != null && netflixInfo.enabled;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static final String getModelName(final Context context) {
        // Candidate property names come from a string-array resource and are tried in its order.
        final String[] properties = context.getResources().getStringArray(R.array.sys_prop_modelname);

        return getFirstSystemProperty(properties);
    }

    public static final String getModelSeries(final Context context) {
        // A single property name from a string resource; unlike the model name there is no
        // fallback list.
        final String property = context.getResources().getString(R.string.sys_prop_modelseries);

        return getSystemProperty(property);
    }

    public static final String getBrand(final Context context) {
        // Build.BRAND wins when non-empty; the property list is read only otherwise.
        if(!TextUtils.isEmpty(Build.BRAND)) {
            return Build.BRAND;
        } else {
            //Fall back to the system properties when Build.BRAND is empty
            final String[] properties = context.getResources().getStringArray(R.array.sys_prop_brand);

            return getFirstSystemProperty(properties);
        }
    }
}
