/*
 * Shows one step of the registration permission sequence, chosen by a RegistrationScreen value
 * passed in the arguments, and moves the host to the following step when Continue is pressed.
 * onCreateView reads the step and fills the header, image and description for it; the click
 * listener then asks for the permission tied to that step or, for the success step, checks whether
 * contacts access is already held. The steps run from the auto-pin success screen to contacts,
 * then storage, then the add-profile screen. Contacts are synced when the success step finds the
 * permission held or when the contacts request reports a grant.
 */
package com.zalrebex.zangi.screens.register;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.common.PermissionHelper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.HtmlSpanUtils;
import com.x2one.flow.R;

import java.util.ArrayList;

public class PermissionsFragment extends BaseScreenFragment {

    private TextView headerText;
    /**
     * Decides both the content shown and which permission Continue asks for.
     */
    private RegistrationActivity.RegistrationScreen step;
    private Button continueButton;
    private TextView descriptionText;
    private ImageView imageView;

    private View.OnClickListener continueClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (step) {
                case STORAGE_PERMISSION_SCREEN:
                    final Context context = getContext();
                    // A true return moves straight to the profile screen. The lambda routes the
                    // request's result to onStoragePermissionResult, which goes to the same screen
                    // whether or not access was granted.
                    if (PermissionHelper.requestPermission(context, 1007, (permissions, granted) -> onStoragePermissionResult(permissions, granted))) {
                        ((RegistrationActivity) getActivity()).show(RegistrationActivity.RegistrationScreen.ADD_PROFILE_SCREEN);
                    }
                    break;
                case CONTACTS_PERMISSION_SCREEN:
                    final Context contextContacts = getContext();
                    // Same pattern for contacts: a true return moves to the storage step without a
                    // sync, while the callback syncs only on a grant and then also moves to
                    // storage.
                    if (PermissionHelper.requestPermission(contextContacts, 1006, (permissions, granted) -> onContactsPermissionResult(permissions, granted))) {
                        ((RegistrationActivity) getActivity()).show(RegistrationActivity.RegistrationScreen.STORAGE_PERMISSION_SCREEN);
                    }
                    break;
                case AUTO_PIN_SUCCESS_SCREEN:
                    // Code 1006 is the one the contacts step requests with; with access already
                    // held this step syncs and skips both permission screens, otherwise it sends
                    // the user to the contacts screen.
                    boolean isGranted = PermissionHelper.checkPermission(PermissionsFragment.this.getActivity(), 1006, false, null);
                    if (isGranted) {
                        NotificationEngine.getInstance().getContactService().syncContacts();
                        ((RegistrationActivity) getActivity()).show(RegistrationActivity.RegistrationScreen.ADD_PROFILE_SCREEN);
                    } else {
                        ((RegistrationActivity) getActivity()).show(RegistrationActivity.RegistrationScreen.CONTACTS_PERMISSION_SCREEN);
                    }
                    break;
            }
        }

        // Ignores both arguments: the storage step ends at ADD_PROFILE_SCREEN either way.
        private void onStoragePermissionResult(ArrayList permission, boolean isGranted) {
            ((RegistrationActivity) getActivity()).show(RegistrationActivity.RegistrationScreen.ADD_PROFILE_SCREEN);
        }

        private void onContactsPermissionResult(ArrayList permission, boolean isGranted) {
            if (isGranted) {
                NotificationEngine.getInstance().getContactService().syncContacts();
            }
            ((RegistrationActivity) getActivity()).show(RegistrationActivity.RegistrationScreen.STORAGE_PERMISSION_SCREEN);
        }
    };

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        View layout = aInflater.inflate(R.layout.registration_permissions, aContainer, false);
        // The toolbar is shown with its back icon hidden for every permission step.
        getRegistrationScreen().setToolbarVisibility(true);
        getRegistrationScreen().setBackIconVisibility(false);
        continueButton = (Button) layout.findViewById(R.id.continue_btn);
        headerText = (TextView) layout.findViewById(R.id.header_tv);
        descriptionText = (TextView) layout.findViewById(R.id.permission_desc);
        imageView = (ImageView) layout.findViewById(R.id.permission_image);

        continueButton.setOnClickListener(continueClickListener);

        HtmlSpanUtils.setButtonColors(continueButton, getActivity(), R.color.app_main_color, R.color.app_main_color_transparent_50);


        Bundle args = getArguments();
        if (args != null) {
            // The caller must store a RegistrationScreen step under this key. Switching on a null step
            // throws NullPointerException, both here and in the click listener.
            step = (RegistrationActivity.RegistrationScreen) args.getSerializable("reg_permisison_id");

            // Each step gets its own title, drawable and description strings; a step outside these
            // three leaves the views unchanged.
            switch (step) {
                case STORAGE_PERMISSION_SCREEN:
                    setPermissionContent(getResources().getString(R.string.permission_storage_title),
                            R.drawable.ic_storage_permission,
                            getResources().getString(R.string.permission_storage));
                    break;
                case CONTACTS_PERMISSION_SCREEN:
                    setPermissionContent(getResources().getString(R.string.permission_contact_title),
                            R.drawable.ic_contacts_permission,
                            getResources().getString(R.string.permission_contact));
                    break;
                case AUTO_PIN_SUCCESS_SCREEN:
                    setPermissionContent(getResources().getString(R.string.reg_congratulations_title),
                            R.drawable.congratulations,
                            getResources().getString(R.string.reg_congratulations_text));
                    break;
            }
        }


        return layout;
    }

    /**
     * Needs onCreateView to have bound the three views first, or it throws NullPointerException.
     */
    public void setPermissionContent(String headerTextData, int resourceId, String desriptionTextData) {
        headerText.setText(headerTextData);
        imageView.setImageResource(resourceId);
        descriptionText.setText(desriptionTextData);
    }

    /**
     * Casts to RegistrationActivity, as the click handlers do, so the fragment must live in that
     * activity.
     */
    public RegistrationHost getRegistrationScreen() {
        return (RegistrationActivity)this.getActivity();
    }
}
