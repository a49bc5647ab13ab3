/*
 * Reads and writes one string, under the key INPUT, in a private SharedPreferences file named
 * app_key.xml.
 */
package tw.gov.alvavo.tfd.protector;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the form key of APP31Y, encrypted by KeyStoreHelper, in the app's SharedPreferences.
 */
public class SharedPreferencesHelper {
    private static final String KEY_INPUT = "INPUT";
    private final SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences("app_key.xml", Context.MODE_PRIVATE);
    }

    public String getInput() {
        // Gives an empty string when nothing has been stored.
        return sharedPreferences.getString(KEY_INPUT, "");
    }

    public void setInput(String input) {
        // commit writes to disk before returning.
        sharedPreferences.edit().putString(KEY_INPUT, input).commit();
    }
}
