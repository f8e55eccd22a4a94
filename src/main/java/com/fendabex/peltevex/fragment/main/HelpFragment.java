/*
 * Shows the help page: a privacy statement with tappable links, a logo image and a version label.
 * All of the content is set in onViewCreated. The privacy text is blanked for some server names,
 * and a failure to load the logo is reported in an alert dialog. The version is assembled from the
 * package's versionName and a build number read from a resource bundle. setUserVisibleHint only
 * logs visibility changes.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.factory.WelneTraFactory;
import com.fendabex.peltevex.factory.ResourceManagerFactory;
import com.fendabex.peltevex.util.AlertHelper;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpFragment extends Fragment {
    private Logger log = LoggerFactory.getLogger(this.getClass());

    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        // The arguments bundle is empty, and nothing in this class reads it.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            log.debug("visible");
        } else {
            log.debug("invisible");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView");

        View view = inflater.inflate(R.layout.fragment_help, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        log.debug("onViewCreated");

        TextView privacyStatement = (TextView) view.findViewById(R.id.privacyStatement);
        // IPM and SAFEQ servers get no privacy statement
        if (WelneTraFactory.get().getServerName().contains("IPM") ||
                WelneTraFactory.get().getServerName().contains("SAFEQ")) {
            privacyStatement.setText("");
        }

        // LinkMovementMethod makes links in the statement text respond to taps; it is set even
        // when the text was blanked.
        privacyStatement.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView logoImage = (ImageView) view.findViewById(R.id.logoView);
        // Any exception from loading the logo is logged and its message shown in a dialog, and the
        // rest of the view is still set up.
        try {
            logoImage.setImageBitmap(ResourceManagerFactory.get().getLogoImage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            AlertHelper.newAlertDialog(view.getContext(), "", e.getMessage(), getString(R.string.misc_ok)).show();
        }

        try {
            // The label joins versionName and the bundle's "build.number" with a dot, so a
            // versionName of 2.1 and a build number of 45 give "Version: 2.1.45". If the package
            // info cannot be found, the label shows "Version unknown!" instead.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ResourceBundle bundle = ResourceBundle.getBundle("buildnumber");
            String buildNumber = bundle.getString("build.number");

            ((TextView) view.findViewById(R.id.versionNumberLabel)).setText("Version: " + versionName + "." + buildNumber);

        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            ((TextView) view.findViewById(R.id.versionNumberLabel)).setText("Version unknown!");
        }
    }
}
