/*
 * Base for the app's activities. It forces the Persian locale before each activity is created and
 * keeps the static currentActivity pointing at the most recently created, started or resumed
 * instance. It also connects an optional txtHelp view to a help popup.
 */
package app.main;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ir.adinapp.supermarket.old.R;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    public static Activity currentActivity;

    public Activity getActivity(){
        return this;
    }

    private void showHelp(View v){
        // The string resource is found by the runtime class's simple name. A subclass named
        // ActivitySetting looks up "ActivitySetting_help"; 0 means there is none, and nothing is
        // shown.
        int identifier = getResources().getIdentifier(getActivity().getClass().getSimpleName() + "_help", "string", getPackageName());
        if(identifier!=0){
            String body = getString(identifier).replace("\n\n","\n");
            PopupDialogs.showMessageDialog(getActivity(),getString(R.string.help),body);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        currentActivity = this;
        // The locale is applied to the resources before super.onCreate, so layouts and strings
        // loaded afterwards use "fa".
        Locale locale = new Locale("fa");
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        getResources().updateConfiguration(configuration, displayMetrics);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        currentActivity = this;
        super.onResume();
        if(findViewById(R.id.txtHelp)!=null) {
            findViewById(R.id.txtHelp).setOnClickListener(this::showHelp);
        }
    }

    @Override
    protected void onStart() {
        currentActivity = this;
        super.onStart();
    }


}
