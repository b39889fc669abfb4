/*
 * Shows whether the user belongs to a virtual network, lets them join one named by an id in the
 * activity's intent, and lets them leave the one already stored. Membership is persisted as a JSON
 * list under one configuration key. In onCreateView only the first entry supplies the joined id,
 * description and nickname, and a non-empty description selects the joined layout. In
 * onViewCreated an intent id triggers a fetch, and a confirm dialog then calls joinNetwork, which
 * needs the networkId, description and nickname that the fetch stored in fields. A successful join
 * replaces the stored list with one entry, and a successful leave stores an empty list and
 * switches back to the not-joined layout.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.http.JoinVirtualNetwork;
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.DialogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.x2one.flow.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VirtualNetworkFragment extends BaseScreenFragment {
    /**
     * Set from the stored list or from a fetched network; used as the title and as the argument in
     * dialog texts.
     */
    private String networkDescription;
    /**
     * Overlay shown while a request runs and hidden in every completion path that still has a
     * context.
     */
    private View progressLayout;
    private final String TAG = VirtualNetworkFragment.class.getCanonicalName();
    /**
     * Replaced by the Gson result of the stored JSON, which can be null, so later code checks for
     * null before use.
     */
    private List<VirtualNetwork> networkList = new ArrayList<>();
    private TextView titleView;
    private TextView descriptionView;
    private LinearLayout joinedLayout;
    private TextView leaveLayout;
    /**
     * Only carried into the entry saved after a successful join.
     */
    private String networkNickname;
    private TextView learnMoreView;
    /**
     * The string id from the intent extra, used only for the join request; leaving uses
     * joinedNetworkId instead.
     */
    private String networkId;
    /**
     * Null means no known membership; the leave listener does nothing while it is null.
     */
    private Long joinedNetworkId;

    /**
     * Cancel action of the join confirmation; closes the dialog without a request.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    /**
     * Confirm action of the join confirmation; joins using the networkId taken from the intent.
     */
    private DialogInterface.OnClickListener joinListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            joinNetwork();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.virtual_network_fragment, container, false);
        progressLayout = view.findViewById(R.id.progress_layout);
        joinedLayout = view.findViewById(R.id.virtual_network_joined_layout);
        leaveLayout = view.findViewById(R.id.leave_virtual_network_layout);
        titleView = view.findViewById(R.id.virtual_network_title);
        descriptionView = view.findViewById(R.id.virtual_network_description);

        // The same key is rewritten after a join or leave, so the screen rebuilt later reflects
        // the last result.
        String jsonString = getConfigurationService().getString("com.x2one.flow.VIRTUAL_NETWORK_LIST", null);

        if (jsonString != null && !jsonString.isEmpty()) {
            Type type = new TypeToken<ArrayList<VirtualNetwork>>() {
            }.getType();
            networkList = new Gson().fromJson(jsonString, type);
        }

        // Only the first entry is read; joinNetwork never stores more than one.
        if (networkList != null && !networkList.isEmpty()) {
            joinedNetworkId = networkList.get(0).getNetworkId();
            networkDescription = networkList.get(0).getDescription();
            networkNickname = networkList.get(0).getNickname();
        }

        learnMoreView = view.findViewById(R.id.virtual_network_link);
        learnMoreView.setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod makes the links in the HTML string clickable.
        learnMoreView.setText(Html.fromHtml(getString(R.string.virtual_network_learn_more_link)));

        // Joined state is decided by the description, not the id; a stored entry with an empty
        // description shows the not-joined layout.
        if (networkDescription != null && !networkDescription.isEmpty()) {
            showJoinedState();
            titleView.setText(networkDescription);
        } else {
            showNotJoinedState();
            descriptionView.setText(R.string.virtual_network_text);
        }

        leaveLayout.setOnClickListener(leaveClickListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            Bundle extras = getActivity().getIntent().getExtras();

            if (extras != null) {
                loadNetworkFromIntent(extras);
            }
        }
    }

    private void loadNetworkFromIntent(Bundle extras) {
        networkId = extras.getString("id");

        // A missing or empty id sends no request and leaves the progress hidden.
        if (TextUtils.isEmpty(networkId)) {
            return;
        }

        progressLayout.setVisibility(View.VISIBLE);

        HTTPServices.INSTANCE.requestGetVirtualNetwork(networkId, new Callback<RequestResponse<VirtualNetwork>>() {
            @Override
            public void onResponse(Call<RequestResponse<VirtualNetwork>> call, Response<RequestResponse<VirtualNetwork>> response) {
                // A reply after the fragment is detached returns before touching any view.
                if (getContext() == null) {
                    return;
                }
                progressLayout.setVisibility(View.GONE);

                // An unsuccessful HTTP status or an empty body only hides the progress, with no
                // dialog.
                if (response.isSuccessful() && response.body() != null) {
                    RequestResponse<VirtualNetwork> body = response.body();

                    if (!body.getError()) {
                        VirtualNetwork network = body.getResult();

                        if (network != null) {
                            // Kept in fields because joinNetwork builds the saved entry from them
                            // after the user confirms.
                            networkDescription = network.getDescription();
                            networkNickname = network.getNickname();
                            String message = String.format(getResources().getString(R.string.settings_virtual_network_confirmation_text), networkDescription);
                            DialogUtils.showConfirmDialog(getContext(), R.string.join_networ, message, R.string.confirm, R.string.cancel, joinListener, dismissListener, true);
                        } else {
                            DialogUtils.showAlertDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                        }
                    } else {
                        DialogUtils.showAlertDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    }
                }
            }

            @Override
            public void onFailure(Call<RequestResponse<VirtualNetwork>> call, Throwable t) {
                progressLayout.setVisibility(View.GONE);
                DialogUtils.showMessageDialog(getContext(), R.string.not_connected, true);
            }
        });

    }

    /**
     * Progress is shown before the connection check; the offline branch hides it again at once.
     */
    private void joinNetwork() {
        progressLayout.setVisibility(View.VISIBLE);

        if (NotificationEngine.getInstance().getConnectionService().isConnected()) {
            HTTPServices.INSTANCE.requestJoinVirtualNetwork(networkId, new Callback<RequestResponse<JoinVirtualNetwork>>() {
                @Override
                public void onResponse(Call<RequestResponse<JoinVirtualNetwork>> call, Response<RequestResponse<JoinVirtualNetwork>> response) {
                    if (getContext() == null) {
                        return;
                    }
                    progressLayout.setVisibility(View.GONE);

                    // Error flag, HTTP failure and empty body all lead to the same error dialog.
                    if (response.isSuccessful() && response.body() != null && !response.body().getError()) {
                        JoinVirtualNetwork result = response.body().getResult();

                        if (result != null) {
                            // The numeric id from the join result, not the intent string, is what
                            // a later leave request sends.
                            joinedNetworkId = result.getNetworkId();
                            VirtualNetwork virtualNetwork = new VirtualNetwork(networkNickname, networkDescription, joinedNetworkId);

                            // networkList can be null when the stored JSON parsed to null.
                            if (networkList == null) {
                                networkList = new ArrayList<>();
                            }

                            // Clearing before adding keeps at most one stored network, so joining
                            // replaces any earlier membership.
                            networkList.clear();
                            networkList.add(virtualNetwork);
                            getConfigurationService().putString("com.x2one.flow.VIRTUAL_NETWORK_LIST", new Gson().toJson(networkList));
                            String message = String.format(getContext().getResources().getString(R.string.settings_referral_success_alert_text), networkDescription);
                            showAlertMessage(message);
                            showJoinedState();
                        }
                    } else {
                        DialogUtils.showAlertDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    }
                }

                @Override
                public void onFailure(Call<RequestResponse<JoinVirtualNetwork>> call, Throwable t) {
                    if (getContext() == null) {
                        return;
                    }
                    progressLayout.setVisibility(View.GONE);
                    DialogUtils.showMessageDialog(getContext(), R.string.not_connected, true);
                }
            });
        } else {
            progressLayout.setVisibility(View.GONE);
            DialogUtils.showMessageDialog(getContext(), R.string.not_connected, true);
        }
    }

    /**
     * Returns early when detached or when no joined id is known; cancelling the confirmation does
     * nothing.
     */
    private View.OnClickListener leaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (getContext() == null || joinedNetworkId == null) {
                return;
            }

            DialogUtils.showConfirmDialog(getContext(), R.string.leave_network, String.format(getContext().getString(R.string.leave_network_description), networkDescription), R.string.confirm, R.string.cancel, (d, w) -> {
                confirmLeave(view, d, w);
            }, (d, w) -> cancelLeave(d, w), false);
        }

        // Passes on the clicked view so a successful leave can hide it.
        private void confirmLeave(View view, DialogInterface d, int w) {
            leaveNetwork(view);
        }

        private void cancelLeave(DialogInterface d, int w) {

        }
    };

    private void leaveNetwork(final View view) {
        if (NotificationEngine.getInstance().getConnectionService().isConnected()) {
            progressLayout.setVisibility(View.VISIBLE);
            // Sends the numeric id that was read from storage or returned by the last join.
            HTTPServices.INSTANCE.requestLeaveVirtualNetwork(joinedNetworkId, new Callback<RequestResponse<LeaveVirtualNetwork>>() {
                @Override
                public void onResponse(Call<RequestResponse<LeaveVirtualNetwork>> call, Response<RequestResponse<LeaveVirtualNetwork>> response) {
                    progressLayout.setVisibility(View.GONE);

                    if (response.isSuccessful() && response.body() != null && !response.body().getError()) {
                        LeaveVirtualNetwork result = response.body().getResult();

                        // Only a result whose leave flag is true changes state; otherwise the
                        // progress is hidden and nothing is shown.
                        if (result != null && result.getLeave()) {
                            // The empty list is persisted so the next onCreateView starts in the
                            // not-joined state; joinedNetworkId itself keeps its old value.
                            if (networkList != null && !networkList.isEmpty()) {
                                networkList.clear();
                                getConfigurationService().putString("com.x2one.flow.VIRTUAL_NETWORK_LIST", new Gson().toJson(networkList));
                            }

                            showNotJoinedState();
                            // The view is the leave button itself, hidden after leaving.
                            view.setVisibility(View.GONE);
                            descriptionView.setText(R.string.virtual_network_text);
                            showAlert(R.string.settings_referral_success_alert_title);
                        }
                    } else {
                        DialogUtils.showAlertDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    }
                }

                @Override
                public void onFailure(Call<RequestResponse<LeaveVirtualNetwork>> call, Throwable t) {
                    // A network failure during leave hides the progress and shows a message.
                    progressLayout.setVisibility(View.GONE);
                    if (getContext() != null) {
                        DialogUtils.showMessageDialog(getContext(), R.string.not_connected, true);
                    }
                }
            });
        } else {
            // The progress was never shown on this path; hiding it has no visible effect.
            progressLayout.setVisibility(View.GONE);
            showAlert(R.string.settings_referral_nointernet_alert_text);
        }

    }

    /**
     * Reads networkDescription for the title, so that field must be set before this is called.
     */
    private void showJoinedState() {
        joinedLayout.setVisibility(View.VISIBLE);
        titleView.setText(networkDescription);
        descriptionView.setVisibility(View.GONE);
        learnMoreView.setVisibility(View.GONE);
    }

    /**
     * Leaves the title text untouched; callers set the description text themselves.
     */
    private void showNotJoinedState() {
        joinedLayout.setVisibility(View.GONE);
        descriptionView.setVisibility(View.VISIBLE);
        learnMoreView.setVisibility(View.VISIBLE);
    }

}
