package com.belrazo.mepsdk.internal.landing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.mepsdk.R;

/**
 * The home window: one tab per MainTabsAdapter entry, the selected tab's fragment below.
 */
public class MainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {
    private final MainTabsAdapter adapter = new MainTabsAdapter();

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_main);
        adapter.populateTabs(false);
        TabLayout tabs = findViewById(R.id.main_tabs);
        for (int i = 0; i < adapter.getCount(); i++) {
            tabs.addTab(tabs.newTab().setText(adapter.getPageTitle(i)).setIcon(adapter.getTabIcon(i)), i == 0);
        }
        tabs.addOnTabSelectedListener(this);
        if (savedInstanceState == null) {
            showTab(0);
        }
    }

    private void showTab(int position) {
        Fragment fragment = adapter.createFragment(position);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, fragment, adapter.getTabName(position))
                    .commit();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showTab(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
