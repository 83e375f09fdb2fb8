/*
 * A dialog that lets the user report an image for abuse by choosing a reason from a list. The
 * image id comes from the fragment arguments, and the reason titles and their ids come from two
 * parallel string-array resources. Tapping a row sends the image id and the matching reason id to
 * the server through Retrofit while a progress dialog is shown. On a successful result the dialog
 * shows a confirmation snackbar and closes itself. Otherwise the failure is reported to
 * Crashlytics and the dialog stays open.
 */
package com.welrerex.lightshot.ui.fragments.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import butterknife.BindView;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.LightshotApplication;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.server.models.requests.ReportAbuseData;
import com.welrerex.lightshot.server.models.responses.GeneralBooleanResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AbuseDialogFragment
        extends BaseDialogFragment {

    @BindView(R.id.abuse_list)
    protected ListView list;

    /**
     * Stays null when the fragment has no arguments and becomes empty when the arguments lack the
     * key; either value is sent as it is.
     */
    private String imageId;

    /**
     * These arrays are parallel: the row at a position shows abuseTitles[position] and reports
     * abuseIds[position], so both resources need the same order and length.
     */
    private String[] abuseTitles;
    private String[] abuseIds;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            imageId = getArguments().getString("image_id", "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The base class inflates the shared dialog frame. This content goes into its data
        // container, inflated with attachToRoot false so that addView attaches it exactly once.
        View dialogView = super.onCreateView(inflater, container, savedInstanceState);
        final FrameLayout dataContainer = dialogView.findViewById(R.id.dialog_data_container);
        final View v = inflater.inflate(R.layout.view_abuse_dialog_content, dataContainer, false);
        dataContainer.addView(v);
        return dialogView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        abuseTitles = getResources().getStringArray(R.array.abuse_titles);
        abuseIds = getResources().getStringArray(R.array.abuse_ids);


        // The base frame's icon is hidden and its title and OK label are replaced. No OK click
        // handler is bound for this dialog, so a report is sent by tapping a row.
        icon.setVisibility(View.GONE);
        title.setText(R.string.abuse);
        okBtn.setText(R.string.submit);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.view_list_item, R.id.text, abuseTitles);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Each tap creates a new progress dialog, and the field keeps only the latest one,
                // which onDestroyView dismisses.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.show();

                ReportAbuseData reportAbuseData = new ReportAbuseData();

                reportAbuseData.params = new ReportAbuseData.AbuseBean();
                reportAbuseData.params.imageId = imageId;
                reportAbuseData.params.reasonId = abuseIds[position];
                RestAdapter.getInstance((LightshotApplication) getActivity().getApplication()).getWebService().reportAbuse(reportAbuseData).enqueue(new Callback<GeneralBooleanResponse>() {

                    @Override
                    public void onResponse(final Call<GeneralBooleanResponse> call, final Response<GeneralBooleanResponse> response) {
                        progressDialog.dismiss();

                        // Success needs both a non-null body and a true success flag. An error
                        // HTTP status gives a null body in Retrofit and falls through to the else
                        // branch.
                        if (response.body()!=null && response.body().result.success) {
                            Log.d("callback", "");
                            // Rotated or closed meanwhile, the dialog has no screen to report to.
                            if (!isAdded()) {
                                return;
                            }

                            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.abuse_sent, Snackbar.LENGTH_SHORT).show();
                            AbuseDialogFragment.this.dismiss();
                        } else {
                            // The failure is logged, but the user sees no message and the dialog
                            // stays open so another reason can be tapped.
                            Crashlytics.logException(new Exception("server return body "+(response.body()!=null)+" and result false. Img id=" + imageId + " abuseId=" + abuseIds[position]));
                        }
                    }

                    @Override
                    public void onFailure(final Call<GeneralBooleanResponse> call, Throwable t) {
                        Log.e("callback", "");
                        // A summary with both ids and the original throwable are logged
                        // separately, and only the progress dialog is closed.
                        Crashlytics.logException(new Exception("server fails  Img id=" + imageId + " abuseId=" + abuseIds[position]));
                        Crashlytics.logException(t);

                        progressDialog.dismiss();

                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The progress dialog belongs to this screen's activity and goes with it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }
}
