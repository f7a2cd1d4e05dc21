/*
 * Help screen for finding the portal URL. The toolbar's navigation button acts like the back key,
 * and the title text is built from a string resource formatted with the app name.
 */
package com.belrazo.mepwl.login;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepwl.R;

public class PortalUrlHelpFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_portal_url_help, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_portal_url_help);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = PortalUrlHelpFragment.this.getActivity();
                // getActivity is null once the fragment is detached, so the click is then ignored.
                if (activity != null) activity.onBackPressed();
            }
        });

        TextView title = (TextView)view.findViewById(R.id.tv_title_portal_url_help);
        // The app name is inserted into the string as a format argument, so the text follows the
        // app's branding.
        title.setText(AppResources.getString(R.string.Open_Belrazo_in_your_desktop_browser_to_find_your_Portal_URL, AppResources.getAppName()));
    }

}
