/*
 * Shows a screen with a scan-code row that opens the camera capture activity once the camera
 * permission check (request code 1002) passes. If the permission is already held, the click opens
 * the activity directly; otherwise the permission callback opens it only when it is granted. Two
 * public strings hold the compressed and plain user-data file paths, built when the fragment is
 * instantiated; this class does not read them.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.common.PermissionHelper;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CaptureCameraActivity;
import com.x2one.flow.R;

import java.util.ArrayList;

public class WebDeskFragment extends BaseScreenFragment  {

    /**
     * Joined as root, "/", the PREFIX server URL, then the file name, with no separator added
     * between the URL and the file name.
     */
    public String userDataGzUrl = StoragePaths.ROOT_PATH + "/" + ZangiWrapper.getUrlByType(ServerMethod.PREFIX.ordinal()) + "userdata.txt.gz";
    /**
     * Same base as the compressed path, with the plain file name.
     */
    public String userDataUrl = StoragePaths.ROOT_PATH + "/" + ZangiWrapper.getUrlByType(ServerMethod.PREFIX.ordinal()) + "userdata.txt";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_desk_layout, container, false);

        RelativeLayout scanCodeContainer = (RelativeLayout) view.findViewById(R.id.scan_code_container);
        scanCodeContainer.setOnClickListener(this::onScanCodeClick);

        return view;
    }


    private void onScanCodeClick(View v) {
        // Uses getContext here, while the activity is used to start the intent; both refer to the
        // host once the fragment is attached.
        boolean hasPermission = PermissionHelper.checkPermissions(getContext(), 1002, true, this::onPermissionResult);
        if (hasPermission) {
            Intent intent = new Intent(getActivity(), CaptureCameraActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The raw ArrayList parameter lets this method serve as the permission callback; its contents
     * are not read.
     */
    private void onPermissionResult(ArrayList permissions, boolean isPermissionGranted) {
        if (isPermissionGranted) {
            Intent intent = new Intent(getActivity(), CaptureCameraActivity.class);
            startActivity(intent);
        }
    }



    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }


}
