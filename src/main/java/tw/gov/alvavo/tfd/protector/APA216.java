/*
 * Builds a settings screen from the fragment_apa211 layout: it pads the layout's LinearLayout and
 * adds a button, made in code, whose click opens Android's app details settings page for this app.
 */
package tw.gov.alvavo.tfd.protector;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * APA216：設定 - opens this app's system settings, where its permissions and notifications are set.
 */
public class APA216 extends Fragment {
    private static String TAG = "APA216";

    public APA216() {
        if (CommonData.bTestEnvironment) Log.i(TAG, "APA216 init");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removing the container's views first leaves only this fragment's view in it.
        container.removeAllViews();
        View myView = inflater.inflate(R.layout.fragment_apa211, container, false);
        LinearLayout mRootView = (LinearLayout) myView.findViewById(R.id.layout);
        // setPadding takes pixels, so these gaps change in visible size with screen density.
        mRootView.setPadding(40, 150, 40, 0);
        Button btn = new Button(getActivity());
        btn.setText(R.string.str_open_settings);
        btn.setBackgroundResource(R.drawable.rectangle_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI picks which app's details page opens, here this app's own
                // package.
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);
            }
        });
        mRootView.addView(btn);
        return myView;
    }
}
