/*
 * Hosts one of several profile fragments in layout_fragment, chosen in onCreate from extras built
 * by the static intent factories. Each fragment is committed with replace and addToBackStack under
 * a class-name tag. Each also gets a listener field that maps its up, close or back action to
 * onBackPressed and its edit or detail action to a new transaction. The back-stack listener
 * finishes once no tagged fragment remains, and otherwise shows the newest one. After recreation,
 * onCreate re-attaches the listeners to the restored fragments.
 */
package com.belrazo.mepsdk.profile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.edit.EditProfileFragment;
import com.belrazo.mepsdk.profile.presence.SharedConversationsFragment;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileDetailsActivity extends BaseActivity {
    /**
     * Tags are the fragment classes' simple names. isOtherFragmentTag compares against them, so
     * the back-stack handling only counts fragments committed under one of its six listed tags.
     */
    private static final String TAG_PROFILE_DETAIL = ProfileDetailFragment.class.getSimpleName();
    private static final String TAG_EDIT_PROFILE = EditProfileFragment.class.getSimpleName();
    private static final String TAG_CLIENT_PROFILE = ClientProfileFragment.class.getSimpleName();
    private static final String TAG_SHARED_CONVERSATIONS = SharedConversationsFragment.class.getSimpleName();
    private static final String TAG_PROFILE_DETAIL2 = ProfileDetailFragment2.class.getSimpleName();

    private static final String TAG_INTERNAL_PROFILE = InternalProfileFragment.class.getSimpleName();

    /**
     * onProfileClick swaps in ProfileDetailFragment2 without custom animations, wired to
     * mProfileActions, which is declared at the end of the class.
     */
    private final ClientProfileFragment.ProfileListener mClientProfileListener = new ClientProfileFragment.ProfileListener() {
        public void onNavigateUp() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        public void onProfileClick() {
            ProfileDetailFragment2 fragment = new ProfileDetailFragment2();
            fragment.setListener(mProfileActions);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.layout_fragment, fragment, TAG_PROFILE_DETAIL2);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    private final InternalProfileFragment.InternalProfileListener mInternalProfileListener = new InternalProfileFragment.InternalProfileListener() {
        @Override
        public void onBack() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        // The same transaction as mProfileDetailListener.onEdit: the translucent enter and exit
        // animations apply to both the push and the pop.
        @Override
        public void onEdit() {
            EditProfileFragment fragment = new EditProfileFragment();
            fragment.setListener(mEditProfileListener);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.translucent_enter,
                    R.anim.translucent_exit,
                    R.anim.translucent_enter,
                    R.anim.translucent_exit);
            fragmentTransaction.replace(R.id.layout_fragment, fragment, TAG_EDIT_PROFILE);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    private final ProfileDetailFragment.ProfileDetailListener mProfileDetailListener = new ProfileDetailFragment.ProfileDetailListener() {
        public void onClose() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        public void onEdit() {
            EditProfileFragment fragment = new EditProfileFragment();
            fragment.setListener(mEditProfileListener);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.translucent_enter,
                    R.anim.translucent_exit,
                    R.anim.translucent_enter,
                    R.anim.translucent_exit);
            fragmentTransaction.replace(R.id.layout_fragment, fragment, TAG_EDIT_PROFILE);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        // Hands the activity's own intent extras, including the wrapped user, to
        // SharedConversationsFragment as its arguments.
        public void onViewAll() {
            SharedConversationsFragment fragment = new SharedConversationsFragment();
            fragment.setListener(mSharedConversationsListener);
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.translucent_enter,
                    R.anim.translucent_exit,
                    R.anim.translucent_enter,
                    R.anim.translucent_exit);
            fragmentTransaction.replace(R.id.layout_fragment, fragment, TAG_SHARED_CONVERSATIONS);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };


  private final EditProfileFragment.EditProfileListener mEditProfileListener =
        new EditProfileFragment.EditProfileListener() {
            // Shows a short snackbar on the content root and returns early when that view is
            // missing.
            public void onSaved() {
                View view = ProfileDetailsActivity.this.findViewById(android.R.id.content);
                if (view == null) return;
                    ChatViewUtils.showSnackbar(view, R.string.Edit_saved,
                            Toast.LENGTH_SHORT);
            }

            public void onBack() {
                ProfileDetailsActivity.this.onBackPressed();
            }
        };

    private final SharedConversationsFragment.Listener mSharedConversationsListener = new SharedConversationsFragment.Listener() {
        public void onUpClick() {
            ProfileDetailsActivity.this.onBackPressed();
        }
    };

    /**
     * Works on a copy of the manager's fragment list, drops foreign tags and treats the last
     * remaining entry as the top. Example: with [internal profile, edit profile] left, it hides
     * internal profile and shows edit; after a pop leaves [internal profile], it just shows that
     * one; an empty list finishes the activity.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getSupportFragmentManager();
            // Removals through the iterator below touch only this copy.
            List<Fragment> fragments = new ArrayList<>(fm.getFragments());
            for (Iterator<Fragment> i = fragments.iterator(); i.hasNext();) {
                Fragment fragment = i.next();
                if (isOtherFragmentTag(fragment.getTag())) {
                    i.remove();
                }
            }
            int size = fragments.size();
            if (size == 0) {
                finish();
            } else {
                Fragment lastFragment = fragments.get(size - 1);
                // Only the entry just below the top is hidden; fragments further down keep their
                // state.
                if (size > 1) {
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment preLastFragment = fragments.get(size - 2);
                    ft.hide(preLastFragment);
                    ft.show(lastFragment);
                    ft.commit();
                } else {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.show(lastFragment);
                    ft.commit();
                }
            }
        }
    };

    /**
     * from_account, together with the user being myself, makes onCreate pick
     * InternalProfileFragment. hide_change_password is read only when ProfileDetailFragment is
     * chosen.
     */
    public static Intent createAccountIntent(Context context, UserEntity2 user, boolean hideChangePassword) {
        Intent intent = createBaseIntent(context, user);
        intent.putExtra("hide_change_password", hideChangePassword);
        intent.putExtra("from_account", true);
        return intent;
    }

    /**
     * Returns false only for the six listed tags. Null or any other tag counts as foreign.
     */
    private static boolean isOtherFragmentTag(String tag) {
        if (TAG_PROFILE_DETAIL.equals(tag)) {
            return false;
        } else if (TAG_CLIENT_PROFILE.equals(tag)) {
            return false;
        }else if (TAG_SHARED_CONVERSATIONS.equals(tag)) {
            return false;
        }else if (TAG_EDIT_PROFILE.equals(tag)) {
            return false;
        }else if (TAG_INTERNAL_PROFILE.equals(tag)) {
            return false;
        }else if (TAG_PROFILE_DETAIL2.equals(tag)) {
            return false;
        }
        return true;
    }

    /**
     * Stores a copy of the user under "user": a UserRelationVO for a UserRelation and a
     * UserObjectVO otherwise, matching the unwrap branches in onCreate.
     */
    public static Intent createBaseIntent(Context context, UserEntity2 user) {
        Intent intent = new Intent(context, ProfileDetailsActivity.class);
        // An Android Application context has no task to join, so NEW_TASK is added for
        // startActivity to work from it.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle bundle = new Bundle();
        if (user instanceof UserRelation) {
            UserRelationVO vo = new UserRelationVO();
            vo.copyFrom((UserRelation)user);
            Parcelable parcelable = Parcels.wrap(vo);
            bundle.putParcelable("user", parcelable);
        } else {
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom(user);
            Parcelable parcelable = Parcels.wrap(vo);
            bundle.putParcelable("user", parcelable);
        }

        intent.putExtras(bundle);
        return intent;
    }

    public static Intent createChatHiddenIntent(Context context, UserEntity2 user, boolean hideChatMeet) {
        Intent intent = createBaseIntent(context, user);
        intent.putExtra("hide_chat_meet", hideChatMeet);
        return intent;
    }

    public static Intent createChatAndEditHiddenIntent(Context context, UserEntity2 user, boolean hideChatMeet, boolean hideEditButton) {
        Intent intent = createBaseIntent(context, user);
        intent.putExtra("hide_chat_meet", hideChatMeet);
        intent.putExtra("hide_edit_button", hideEditButton);
        return intent;
    }

    /**
     * show_external changes the outcome only when the user is myself and from_account is unset;
     * otherwise ProfileDetailFragment is shown.
     */
    public static Intent createExternalIntent(Context context, UserEntity2 user) {
        Intent intent = createBaseIntent(context, user);
        intent.putExtra("show_external", true);
        return intent;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // With one entry or none, the activity finishes rather than popping the initial fragment
        // and leaving the container empty. Example: only InternalProfileFragment stacked leads to
        // finish.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            this.finish();
        } else {
            fragmentManager.popBackStack();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_profile_detail);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Registered before the initial commit below, so the back-stack change from that commit is
        // handled too.
        fragmentManager.addOnBackStackChangedListener(mBackStackChangedListener);
        // Restored fragments are new instances whose listener fields are unset, so each known type
        // gets its listener again here.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof ClientProfileFragment) {
                    ((ClientProfileFragment) fragment).setListener(mClientProfileListener);
                } else if (fragment instanceof EditProfileFragment) {
                    ((EditProfileFragment) fragment).setListener(mEditProfileListener);
                } else if (fragment instanceof SharedConversationsFragment) {
                    ((SharedConversationsFragment) fragment).setListener(mSharedConversationsListener);
                } else if (fragment instanceof ProfileDetailFragment) {
                    ((ProfileDetailFragment) fragment).setListener(mProfileDetailListener);
                } else if (fragment instanceof InternalProfileFragment) {
                    ((InternalProfileFragment) fragment).setListener(mInternalProfileListener);
                } else if (fragment instanceof ProfileDetailFragment2) {
                    ((ProfileDetailFragment2) fragment).setListener(mProfileActions);
                }
            }
        }

        Fragment initialFragment = fragmentManager.findFragmentById(R.id.layout_fragment);
        // An initial fragment is chosen only when the container is empty; a recreated activity
        // keeps its restored fragment.
        if (initialFragment == null) {
            Bundle intent = this.getIntent().getExtras();
            if (intent != null && intent.containsKey("user")) {
                Parcelable details = intent.getParcelable("user");
                Object user = Parcels.unwrap(details);
                // If unwrapping yields null, nothing is committed and the activity stays open with
                // an empty container.
                if (user == null) {
                    return;
                }

                boolean showExternal = intent.getBoolean("show_external",
                        false);
                UserEntity2 userEntity;
                // Any other VO is cast to UserObjectVO, which is the only other type
                // createBaseIntent stores.
                if (user instanceof UserRelationVO) {
                    userEntity = ((UserRelationVO) user).toUserRelation();
                } else {
                    userEntity = ((UserObjectVO) user).toUserObject();
                }

                // The order decides: myself plus from_account gives the internal profile, myself
                // plus show_external gives the client profile, and anything else gives
                // ProfileDetailFragment. from_account wins when both flags are set.
                if (userEntity.isMyself() && intent.getBoolean("from_account", false)) {
                    InternalProfileFragment fragment = new InternalProfileFragment();
                    fragment.setListener(mInternalProfileListener);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.layout_fragment, fragment, TAG_INTERNAL_PROFILE);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if (userEntity.isMyself() && showExternal) {
                    ClientProfileFragment fragment = new ClientProfileFragment();
                    fragment.setListener(mClientProfileListener);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.layout_fragment, fragment, TAG_CLIENT_PROFILE);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    ProfileDetailFragment fragment = ProfileDetailFragment.newInstance(
                            userEntity,
                            intent.getBoolean("hide_chat_meet", false),
                            intent.getBoolean("hide_edit_button", false),
                            intent.getBoolean("hide_change_password",true));
                    fragment.setListener(mProfileDetailListener);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.layout_fragment, fragment, TAG_PROFILE_DETAIL);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Removes the listener added in onCreate, so a destroyed activity is no longer called.
        fragmentManager.removeOnBackStackChangedListener(mBackStackChangedListener);
    }

    private final ProfileDetailFragment2.ProfileActions mProfileActions = new ProfileDetailFragment2.ProfileActions() {

        public void onBackClicked() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        // Opens EditProfileFragment without the translucent animations that the other edit paths
        // use.
        public void onEditClicked() {
            EditProfileFragment fragment = new EditProfileFragment();
            fragment.setListener(mEditProfileListener);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.layout_fragment, fragment, TAG_EDIT_PROFILE);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };
}
