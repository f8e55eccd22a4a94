/*
 * Lists the user's print jobs in two modes: recent jobs, which can be selected, printed or
 * deleted, and read-only history. Fetches run on background threads and post a Message to
 * printJobsRetrievedHandler, which builds a fresh list adapter; printing posts to
 * jobsPrintedHandler or jobPrintedErrorHandler in the same way. The handlers and row taps all end
 * in updateUI, which reads selectedJobIds, scannedPrinter and the server Settings flags to decide
 * which toolbar buttons show and whether the middle button prints or starts a QR scan. Lists are
 * refreshed on resume, when the page becomes visible and when the server config changes. None of
 * this touches views until onViewCreated has set viewCreated.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peltevex.mobilegateway.connectivity.IGatewayClient;
import com.peltevex.mobilegateway.connectivity.request.PrintContext;
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions;
import com.peltevex.mobilegateway.connectivity.result.PrintJob;
import com.peltevex.mobilegateway.connectivity.result.Printer;
import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultJobs;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.activity.CommonActivityKt;
import com.fendabex.peltevex.activity.JobDetailsActivity;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.activity.PrinterManagerActivity;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.event.IPageChangeListener;
import com.fendabex.peltevex.event.IServerConfigChangedListener;
import com.fendabex.peltevex.exception.RefreshTokenException;
import com.fendabex.peltevex.util.AlertHelper;
import com.fendabex.peltevex.util.PrintJobDeleter;
import com.fendabex.peltevex.util.PrinterRetriever;
import com.fendabex.peltevex.util.QrCodeScanner;
import com.fendabex.peltevex.util.QrCodeScannerResult;
import com.fendabex.peltevex.util.Statics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own listener for server config changes and page changes, which are registered in
 * onViewCreated and unregistered in onDestroyView, and for QR scan results, since it passes itself
 * to QrCodeScanner.startScan.
 */
public class MyJobsFragment extends Fragment implements IServerConfigChangedListener, QrCodeScannerResult, IPageChangeListener {
    private Logger log = LoggerFactory.getLogger(getClass());

    public static int POSITION;

    /**
     * These three values decide what a tap on the middle toolbar button does. In the undefined
     * state the button is disabled and the tap does nothing, the print state confirms and prints
     * the selection, and the scan state starts a QR scan. Only updateUI assigns the state, and
     * only the middle button's click listener reads it.
     */
    final private int TLB_MIDDLE_UNDEFINED_STATE = 0;
    final private int TLB_MIDDLE_PRINT_STATE = 1;
    final private int TLB_MIDDLE_SCAN_STATE = 2;

    private ListView jobListView;

    private Button tlbLeftBtn;
    private Button tlbMiddleBtn;
    private Button tlbRightBtn;

    private int tlbMiddleState = TLB_MIDDLE_UNDEFINED_STATE;
    /**
     * Holds the IDs of the selected rows. It is shared by the select-all, delete and print actions
     * (the print thread works on a copy), and it is cleared after every completed print or delete
     * and whenever the user switches lists.
     */
    private List<String> selectedJobIds = new ArrayList<>();
    /**
     * Set by the QR scan callback and cleared after a successful print. While it is non-null, a
     * confirmed print goes straight to this printer and the printer manager screen is skipped.
     */
    private Printer scannedPrinter;
    /**
     * Each fetch that shows progress, and each print, replaces this reference, and the handlers
     * dismiss whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept as a field because a print can resume later in onActivityResult, after the user picks a
     * printer. The print thread reads it at that point.
     */
    private PrintOutputOptions printOutputOptions;
    /**
     * Guards retrievePrintJobs, updateUI and the visibility refresh, because those use views that
     * are only looked up in onViewCreated.
     */
    private boolean viewCreated = false;
    /**
     * Carried in Message.arg2 of a successful fetch, so the handler knows whether to filter the
     * list and whether rows can be selected.
     */
    final private int HISTORY_CALL = 1;
    final private int RECENTS_CALL = 2;
    private RadioButton recentsBtn;
    private RadioButton historyBtn;
    /**
     * The flags start as true and are overwritten from the server config by updateLocalSettings at
     * the start of every updateUI.
     */
    private boolean isShowHistory = true;
    private boolean isShowRelease = true;
    private boolean isShowQr = true;
    private SharedPreferences prefs;

    public MyJobsFragment() {
        // Required empty public constructor
    }

    /**
     * Built without an explicit Looper, so the callback runs on the looper of the thread that
     * constructs the fragment, not on the fetch thread. That lets it touch views and dialogs.
     */
    final private Handler printJobsRetrievedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            log.debug("print jobs handleMessage...");
            if (progressDialog != null)
                progressDialog.dismiss();
            // A failed fetch carries either the thrown Exception or the server's error String. A
            // RefreshTokenException also moves the pager to the login page after the alert.
            if (message.arg1 == Statics.ERROR && getActivity() != null) {
                if (message.obj instanceof Exception) {
                    Exception exception = (Exception) message.obj;
                    AlertHelper.newAlertDialog(getActivity(), "", exception.getMessage(), getString(R.string.misc_ok)).show();
                    if (exception instanceof RefreshTokenException) {
                        EventHandler.get().firePageChange(AccountLoginFragment.POSITION);
                    }
                } else if (message.obj instanceof String) {
                    String errorMsg = (String) message.obj;
                    AlertHelper.newAlertDialog(getActivity(), "", errorMsg, getString(R.string.misc_ok)).show();
                }
            } else {

                // The fragment may have been detached while the fetch thread was running, and the
                // adapter needs an activity as its context.
                if (getActivity() != null) {
                    final int callType = message.arg2;
                    // Recent jobs are shown as returned. History jobs go through
                    // filteredHistoryJobs, which also turns a null list into an empty one.
                    final List<PrintJob> jobs = callType == RECENTS_CALL ? (List<PrintJob>) message.obj : filteredHistoryJobs((List<PrintJob>) message.obj);
                    // A new adapter is built for every fetch. getView inflates a new row each time
                    // and reads selectedJobIds live, so calling notifyDataSetChanged is enough to
                    // repaint the highlight after the selection changes.
                    jobListView.setAdapter(new ArrayAdapter<PrintJob>(getActivity(), R.layout.listview_printjob, jobs) {
                        @Override
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View rowView = inflater.inflate(R.layout.listview_printjob, parent, false);

                            TextView labelView = (TextView) rowView.findViewById(R.id.favoriteRowLabel);
                            TextView valueView = (TextView) rowView.findViewById(R.id.jobRowValue);
                            final PrintJob job = getItem(position);
                            ImageButton detailsRowButton = (ImageButton) rowView.findViewById(R.id.detailsRowButton);
                            // Only recent rows get the details button and tap-to-select. History
                            // rows are display only.
                            if (callType == RECENTS_CALL) {
                                detailsRowButton.setVisibility(View.VISIBLE);
                                detailsRowButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        startJobDetailsActivity(job);
                                    }
                                });
                            } else {
                                detailsRowButton.setVisibility(View.INVISIBLE);
                            }
                            labelView.setText(job.getName());
                            // The date uses the device's short date style for the job's date.
                            valueView.setText(String.format("Pages: %d, date: %s", job.getPages(), SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(job.getDate())));
                            boolean isSelected = selectedJobIds.contains(job.getId());
                            rowView.setSelected(isSelected);
                            if (isSelected)
                                rowView.setBackgroundColor(MyJobsFragment.this.getResources().getColor(R.color.pressed_color));
                            else
                                rowView.setBackgroundColor(MyJobsFragment.this.getResources().getColor(R.color.default_color));
                            // A tap toggles the job's ID: tapping the same row twice adds the ID
                            // and then removes it. notifyDataSetChanged repaints the highlight,
                            // and updateUI then switches the middle button to Print and shows
                            // Delete while the selection is non-empty.
                            if (callType == RECENTS_CALL) {
                                rowView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!selectedJobIds.contains(job.getId())) {
                                            log.debug("adding to selected jobs");
                                            selectedJobIds.add(job.getId());
                                        } else {
                                            log.debug("removing from selected jobs");
                                            selectedJobIds.remove(job.getId());
                                        }
                                        notifyDataSetChanged();
                                        updateUI();
                                    }
                                });
                            }
                            return rowView;
                        }
                    });
                }

            }
            // Runs on both the error and the success path. After an error the adapter still holds
            // the previous list, so the toolbar counts reflect that list.
            updateUI();
            return true;
        }
    });

    /**
     * Receives the failure of a single job during a multi-job print. It only dismisses the
     * progress dialog and shows an alert; the selection is kept, no refetch happens, and the print
     * thread carries on with the remaining jobs.
     */
    final private Handler jobPrintedErrorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            log.debug("job printed error...");
            if (progressDialog != null)
                progressDialog.dismiss();
            if (message.arg1 == Statics.ERROR) {
                String errorMsg = (String) message.obj;
                AlertHelper.newAlertDialog(getActivity(), "", errorMsg, getString(R.string.misc_ok)).show();
            }
            return true;
        }
    });

    /**
     * Receives either the final success of a print run or an exception that ended it. On success
     * it clears the selection, drops the scanned printer so the next print needs a new scan or
     * printer choice, and refetches with a progress dialog.
     */
    final private Handler jobsPrintedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            log.debug("jobs printed...");
            if (progressDialog != null)
                progressDialog.dismiss();
            if (message.arg1 == Statics.ERROR) {
                String errorMsg = (String) message.obj;
                AlertHelper.newAlertDialog(getActivity(), "", errorMsg, getString(R.string.misc_ok)).show();
            } else {
                selectedJobIds.clear();
                resetScannedPrinter();
                updateUI();
                retrievePrintJobs(true);
            }
            return true;
        }
    });

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MyJobsFragment.
     */
    public static MyJobsFragment newInstance() {
        return new MyJobsFragment();
    }

    /**
     * The pager calls this as the page is shown or hidden. A refresh happens only once the view
     * exists, since retrievePrintJobs and updateUI need the views.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && viewCreated) {
            log.debug("visible: " + isVisibleToUser);
            refresh(true);
            updateUI();

        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_myjobs, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        log.debug("onViewCreated");
        // Paired with the unregister calls in onDestroyView, so the listeners are only active
        // while the view exists.
        EventHandler.get().registerServerChangedListener(this);
        EventHandler.get().registerPageChangeListener(this);
        prefs = Statics.getPrefs(getActivity());
        recentsBtn = (RadioButton) view.findViewById(R.id.recentButton);
        // Switching lists clears the selection, because IDs chosen in one list do not apply to the
        // other. checkValidity runs with alerts on, so the user sees why nothing loads.
        recentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("Recent button clicked...");
                selectedJobIds.clear();
                if (checkValidity(true)) {
                    retrieveRecentJobs(true);
                }
            }
        });
        historyBtn = (RadioButton) view.findViewById(R.id.historyButton);
        historyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("History button clicked...");
                selectedJobIds.clear();
                if (checkValidity(true)) {
                    retrieveHistoryJobs(true);
                }
            }
        });
        tlbLeftBtn = (Button) view.findViewById(R.id.tlbLeftButton);
        // Rebuilds the selection from every item in the current adapter. The button is only
        // visible when updateUI finds a non-zero count, which requires an adapter to be set.
        tlbLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("Select all button on click.");
                selectedJobIds.clear();
                for (int i = 0; i < jobListView.getAdapter().getCount(); i++) {
                    selectedJobIds.add(((PrintJob) jobListView.getAdapter().getItem(i)).getId());
                }
                ((ArrayAdapter) jobListView.getAdapter()).notifyDataSetChanged();
                updateUI();
            }
        });
        tlbRightBtn = (Button) view.findViewById(R.id.tlbRightBtn);
        // Deletes every selected job through PrintJobDeleter. Its jobsDeleted callback clears the
        // selection and refetches the list with a progress dialog.
        tlbRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("Delete sel button on click.");
                new PrintJobDeleter(CommonActivityKt.requireCommonAuthed(MyJobsFragment.this), getActivity()) {
                    @Override
                    public void jobsDeleted() {
                        selectedJobIds.clear();
                        updateUI();
                        retrievePrintJobs(true);
                    }
                }.deleteJobs(selectedJobIds);
            }
        });
        tlbMiddleBtn = (Button) view.findViewById(R.id.tlbMiddleButton);
        tlbMiddleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("Middle button clicked!");
                if (tlbMiddleState == TLB_MIDDLE_PRINT_STATE) {
                    log.debug("Print button on click.");
                    // The toolbar print always uses default output options. Only the job details
                    // screen supplies its own options.
                    printJobs(new PrintOutputOptions());
                } else if (tlbMiddleState == TLB_MIDDLE_SCAN_STATE) {
                    log.debug("scan printer on click");
                    // The scan result comes back through onActivityResult, which hands it to
                    // QrCodeScanner, and then arrives in onQrCodeScannedSuccess.
                    QrCodeScanner.INSTANCE.startScan(getActivity(), MyJobsFragment.this);
                }
            }
        });

        jobListView = (ListView) view.findViewById(R.id.jobListView);
        if (getUserVisibleHint()) {
            log.debug("view is visible");
        }
        // Set before updateUI so the call passes its guard. The first fetch comes from onResume,
        // which runs after the view is created.
        viewCreated = true;
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventHandler.get().unregisterServerChangedListener(this);
        EventHandler.get().unregisterPageChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false suppresses the progress dialog, and through checkValidity it also
        // suppresses the missing-registration alert. The missing-settings message and the
        // no-release-code alert still appear.
        refresh(false);
        updateUI();
    }

    /**
     * Runs its checks in order and stops at the first failure. It returns false when the app was
     * opened in context, when gateway details are missing (showing the settings message), when
     * there is no server config, when auth release is configured without a valid registration, or
     * when release-code mode has an empty code queue. A parse error while reading the print mode
     * is logged and the result counts as valid.
     */
    private boolean checkValidity(boolean withAlerts) {
        if (Statics.isOpenInContext)
            return false;
        if (!Statics.hasGatewayDetails(prefs)) {
            SettingsFragmentHelper.Companion.showSettingsMissingMessage(getActivity(), prefs);
            return false;
        }
        Settings settings = Settings.get();
        if (!settings.hasServerConfig()) {
            return false;
        }
        try {
            XmlResultReleaseConfig2.ReleaseConfig2 releaseConfig2 = settings.getServerConfig().getPrintMode();
            if (settings.isAuthReleaseConfig() && !Statics.hasValidRegistration(prefs)) {
                if (withAlerts) {
                    AlertHelper.newAlertDialog(getActivity(), "", getString(R.string.info_txt_NoReg), getString(R.string.misc_ok)).show();
                }
                return false;
            }
            if (releaseConfig2 == XmlResultReleaseConfig2.ReleaseConfig2.Privacy_ReleaseCode && Statics.getReleaseCodeQueue(getActivity()).size() == 0) {
                AlertHelper.newAlertDialog(getActivity(), "", getString(R.string.info_no_releasecodes), getString(R.string.misc_ok)).show();
                return false;
            }
        } catch (XmlResultParseException ex) {
            log.error(ex.getMessage());
        }
        return true;
    }

    public void refresh(boolean withProgress) {
        retrievePrintJobs(withProgress);
    }

    /**
     * Returns quietly unless the view exists and the fragment is attached. After checkValidity it
     * checks the mode again without alerts, then loads whichever list the Recent radio button
     * selects.
     */
    private void retrievePrintJobs(final boolean withProgress) {
        if (!viewCreated || !isAdded()) {
            log.warn("View not created or not added!");
            return;
        }
        if (checkValidity(withProgress)) {
            try {
                XmlResultReleaseConfig2.ReleaseConfig2 releaseConfig2 = Settings.get().getServerConfig().getPrintMode();
                // Release-code mode needs at least one queued code. Every other mode needs a valid
                // registration, whether or not auth release is configured.
                if (releaseConfig2 == XmlResultReleaseConfig2.ReleaseConfig2.Privacy_ReleaseCode) {
                    if (Statics.getReleaseCodeQueue(getActivity()).size() == 0) {
                        return;
                    }
                } else {
                    if (!Statics.hasValidRegistration(prefs)) {
                        return;
                    }
                }
                if (recentsBtn.isChecked()) {
                    retrieveRecentJobs(withProgress);
                } else {
                    retrieveHistoryJobs(withProgress);
                }
            } catch (XmlResultParseException ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    private void retrieveRecentJobs(boolean withProgress) {
        // The dialog is indeterminate and not cancelable, so only the handler's dismiss removes
        // it.
        if (withProgress)
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_retrieving_jobs), true, false);
        // Network work stays off the main thread. The finally block makes sure the handler always
        // gets a message, even after an exception, so the dialog is always dismissed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    log.debug("calling retrieve print jobs...");
                    IGatewayClient client = CommonActivityKt.requireCommonAuthed(MyJobsFragment.this).newAuthedGatewayClient();
                    XmlResultJobs result;
                    // Release-code mode asks for the jobs of all queued codes as one
                    // comma-separated string. Other modes ask for the jobs of the stored username.
                    if (Settings.get().getServerConfig().getPrintMode() == XmlResultReleaseConfig2.ReleaseConfig2.Privacy_ReleaseCode) {
                        result = client.printJobsForReleaseCode(Statics.getReleaseCodeQueue(getActivity()).releaseCodesAsCommaSeparatedString());
                    } else {
                        result = client.printJobsForUser(Statics.getPrefsUsername(prefs));
                    }
                    log.debug("calling retrieve print jobs...done");
                    if (result.isError()) {
                        log.error("Got error from api call: " + result.getErrorMessage());
                        msg.arg1 = Statics.ERROR;
                        msg.obj = result.getErrorMessage();
                    } else {
                        log.debug("Api call success.");
                        msg.arg1 = Statics.SUCCESS;
                        // arg2 is set only on success; the handler's error branch never reads it.
                        msg.arg2 = RECENTS_CALL;
                        msg.obj = result.getJobs();
                    }
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    msg.arg1 = Statics.ERROR;
                    msg.obj = ex;
                } finally {
                    printJobsRetrievedHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Mirrors retrieveRecentJobs but calls the history endpoints and tags the result with
     * HISTORY_CALL, so the handler filters it and makes the rows read-only.
     */
    private void retrieveHistoryJobs(boolean withProgress) {
        if (withProgress)
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_retrieving_jobs), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    log.debug("calling retrieve history print jobs...");
                    IGatewayClient client = CommonActivityKt.requireCommonAuthed(MyJobsFragment.this).newAuthedGatewayClient();
                    XmlResultJobs result;
                    if (Settings.get().getServerConfig().getPrintMode() == XmlResultReleaseConfig2.ReleaseConfig2.Privacy_ReleaseCode) {
                        result = client.historyPrintJobsForReleaseCode(Statics.getReleaseCodeQueue(getActivity()).releaseCodesAsCommaSeparatedString());
                    } else {
                        result = client.historyPrintJobsForUser(Statics.getPrefsUsername(prefs));
                    }
                    log.debug("calling retrieve history print jobs...done");
                    if (result.isError()) {
                        log.error("Got error from api call: " + result.getErrorMessage());
                        msg.arg1 = Statics.ERROR;
                        msg.obj = result.getErrorMessage();
                    } else {
                        log.debug("Api call success.");
                        msg.arg1 = Statics.SUCCESS;
                        msg.arg2 = HISTORY_CALL;
                        msg.obj = result.getJobs();
                    }
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    msg.arg1 = Statics.ERROR;
                    msg.obj = ex;
                } finally {
                    printJobsRetrievedHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Keeps every job whose status is not 50, 55 or 95, in the original order. For example,
     * statuses 10, 50 and 60 give a list with the jobs of status 10 and 60. A null input gives an
     * empty list.
     */
    private List<PrintJob> filteredHistoryJobs(List<PrintJob> unFiltered) {
        List<PrintJob> filtered = new ArrayList<>();
        if (unFiltered != null) {
            for (PrintJob job : unFiltered) {
                if (job.getStatus() != 50 && job.getStatus() != 55 && job.getStatus() != 95) {
                    filtered.add(job);
                }
            }
        }
        return filtered;
    }

    /**
     * Asks for confirmation with the number of selected jobs. On OK it prints straight to the
     * scanned printer, or opens the printer manager; that path resumes in onActivityResult with
     * request code 100, and the selection is still in place when it does.
     */
    private void printJobs(PrintOutputOptions outputOptions) {
        log.debug("printJob");
        printOutputOptions = outputOptions;
        AlertHelper.newAlertDialog(getActivity(), getString(R.string.misc_confirm),
                String.format(getString(R.string.request_printXjobs), selectedJobIds.size()),
                getString(R.string.misc_ok), getString(R.string.misc_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        log.debug("clicked: " + i);
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            if (scannedPrinter != null) {
                                doPrintJobs(selectedJobIds, scannedPrinter.getId());
                            } else {
                                startPrinterManagerActivity();
                            }
                        }
                    }
                }).show();
    }

    private void startPrinterManagerActivity() {
        Intent intent = new Intent(getActivity(), PrinterManagerActivity.class);
        // The printer manager is opened outside the open-in-context flow, and its QR option
        // follows the server's mobile QR setting.
        intent.putExtra("parameter_context", false);
        intent.putExtra("parameter_qr_enabled", isShowQr);

        startActivityForResult(intent, 100);
    }

    private void startJobDetailsActivity(PrintJob job) {
        Intent intent = new Intent(getActivity(), JobDetailsActivity.class);
        intent.putExtra("printjob", job);
        // Request code 110 is matched in onActivityResult, where the details screen's result code
        // chooses between printing and deleting the job.
        startActivityForResult(intent, 110);
    }

    /**
     * Sends one print request per job, one after another on a single background thread, with a new
     * authed client for each request.
     */
    private void doPrintJobs(List<String> selectedIds, final String selectedPrinterId) {
        // The thread prints a copy, since taps change the selection while it runs.
        final List<String> jobIds = new ArrayList<>(selectedIds);
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_printing_jobs), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    log.debug(String.format("printing %d jobs", jobIds.size()));
                    int count = 0;
                    Iterator<String> it = jobIds.iterator();
                    while (it.hasNext()) {
                        String jobId = it.next();
                        Message msg = Message.obtain();
                        IGatewayClient client = CommonActivityKt.requireCommonAuthed(MyJobsFragment.this).newAuthedGatewayClient();
                        log.debug("calling print job...");
                        XmlResult result = client.printJobToPrinter(jobId, selectedPrinterId, printOutputOptions);
                        log.debug("calling print job...done");
                        count = count + 1;
                        if (result.isError()) {
                            log.error("Got error from api call: " + result.getErrorMessage());
                            msg.arg1 = Statics.ERROR;
                            msg.obj = result.getErrorMessage();
                            jobPrintedErrorHandler.sendMessage(msg);
                        } else {
                            // A success message is sent only after the last job, and only if that
                            // last job succeeded. For three jobs where the second fails, the user
                            // sees an error alert, then the third succeeds and count reaches 3, so
                            // the selection is cleared and the list refetched. If the third job
                            // fails instead, only error alerts appear and the selection stays.
                            if (count == jobIds.size()) {
                                log.debug("Api call success.");
                                msg.arg1 = Statics.SUCCESS;
                                jobsPrintedHandler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception ends the loop, so the remaining jobs are not sent. The message
                    // goes to jobsPrintedHandler, whose error branch only shows the alert.
                    Message msg = Message.obtain();
                    log.error(ex.getMessage(), ex);
                    msg.arg1 = Statics.ERROR;
                    msg.obj = ex.getMessage();
                    jobsPrintedHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.debug("onActivityResult: {}", requestCode);
        // Set before any branch, so MainActivity is told a sub-activity returned whichever request
        // this was.
        MainActivity.cameFromSubActivity = true;
        // QrCodeScanner is offered the result first. When it consumes the result, the scan outcome
        // is delivered through onQrCodeScannedSuccess instead.
        if (QrCodeScanner.INSTANCE.onActivityResult(this, getActivity(), requestCode, resultCode, data)) {
            return;
        } else if (requestCode == 110) {
            // 2: print the job from the details screen, 1: delete it
            if (resultCode == 2) {
                // These result codes are expected to come with an intent whose extras carry the
                // job ID.
                String jobId = data.getExtras().getString("printjobid");
                PrintOutputOptions printOptions = (PrintOutputOptions) data.getExtras().getSerializable("printoutputoptions");

                log.debug("jobId: " + jobId);
                log.debug("outputOptions: " + printOptions);
                selectedJobIds.clear();
                selectedJobIds.add(jobId);
                // The selection is replaced by the single job from the details screen, and
                // printing then goes through the same confirmation using that screen's output
                // options.
                printJobs(printOptions);
            } else if (resultCode == 1) {
                String jobId = data.getExtras().getString("printjobid");
                log.debug("jobId: " + jobId);
                selectedJobIds.clear();
                selectedJobIds.add(jobId);
                new PrintJobDeleter(CommonActivityKt.requireCommonAuthed(MyJobsFragment.this), getActivity()) {
                    @Override
                    public void jobsDeleted() {
                        selectedJobIds.clear();
                        updateUI();
                        retrievePrintJobs(true);
                    }
                }.deleteJobs(selectedJobIds);
            }
        } else if (requestCode == 100) {
            // A printer was picked, so the current selection is printed with the output options
            // stored by printJobs.
            if (resultCode == Activity.RESULT_OK) {
                String selectedPrinterId = data.getStringExtra("parameter_printerid");
                log.debug("selected printer: " + selectedPrinterId);
                doPrintJobs(selectedJobIds, selectedPrinterId);
            }
        }
    }

    @Override
    public void onQrCodeScannedSuccess(String scannedVal) {
        log.debug("Code scanned with printer ID: " + scannedVal);
        log.debug("Checking printer with server...");

        // The context is Submit when the app was opened in context and Release otherwise.
        // PrinterRetriever checks the scanned ID with the server, and the callback stores the
        // printer so updateUI can label the middle button with its name.
        final PrintContext printContext = Statics.isOpenInContext ? PrintContext.Submit : PrintContext.Release;
        new PrinterRetriever(CommonActivityKt.requireCommonAuthed(MyJobsFragment.this), getActivity()) {
            @Override
            public void printerRetrieved(Printer printer) {
                scannedPrinter = printer;
                updateUI();
            }
        }.retrievePrinter(scannedVal, printContext);
    }

    @Override
    public void onServerConfigChanged() {
        log.debug("Server config changed!");
        // Reloads the flags, redraws the toolbar and refetches without a progress dialog.
        updateLocalSettings();
        updateUI();
        refresh(false);
    }

    private void resetScannedPrinter() {
        scannedPrinter = null;
    }

    /**
     * Reads the three server flags in sequence. If a parse error stops it partway, the flags
     * already assigned keep their new values and the rest keep their old ones.
     */
    private void updateLocalSettings() {
        try {
            Settings settings = Settings.get();
            isShowHistory = settings.hasServerConfig() && settings.getServerConfig().isMobileShowHistory();
            isShowRelease = settings.hasServerConfig() && Settings.get().getServerConfig().isMobileShowRelease();
            isShowQr = Settings.get().getServerConfig().isMobileEnableQr();
        } catch (XmlResultParseException ex) {
            log.warn(ex.getMessage());
        }
    }

    /**
     * Updates only after the view exists and the fragment is attached, and reloads the server
     * flags first so visibility follows the current config.
     */
    private void updateUI() {
        if (!viewCreated || !isAdded()) {
            log.warn("View not created or not added!");
            return;
        }
        updateLocalSettings();

        // The radio buttons are visible only when both history and release are enabled. When just
        // one is enabled, its button is checked while both stay hidden, so the list shown is
        // forced.
        if (isShowHistory && isShowRelease) {
            if (isShowHistory && isShowRelease) {
                historyBtn.setVisibility(View.VISIBLE);
                recentsBtn.setVisibility(View.VISIBLE);
            }
        } else {
            historyBtn.setVisibility(View.INVISIBLE);
            recentsBtn.setVisibility(View.INVISIBLE);
        }
        if (!isShowHistory && isShowRelease) {
            recentsBtn.setChecked(true);
        } else if (isShowHistory && !isShowRelease) {
            historyBtn.setChecked(true);
        }

        // The count is the number of rows in the current adapter, or 0 before the first fetch.
        int count = (jobListView != null && jobListView.getAdapter() != null) ? jobListView.getAdapter().getCount() : 0;
        // History is read-only, so the middle button becomes a disabled label showing the job
        // count and no tap action applies.
        if (historyBtn.isChecked()) {
            tlbLeftBtn.setVisibility(View.INVISIBLE);
            tlbRightBtn.setVisibility(View.INVISIBLE);
            tlbMiddleBtn.setText(String.format(getString(R.string.label_showingXjobs), count));
            tlbMiddleBtn.setEnabled(false);
            tlbMiddleState = TLB_MIDDLE_UNDEFINED_STATE;
        } else {
            // Select All shows when there are rows and Delete when something is selected. The
            // middle button then goes through Print, then the scanned printer's name, then Scan,
            // then a disabled count label. For example, with nothing selected and a scanned
            // printer while QR is enabled, it shows that printer's name, and tapping it scans
            // again.
            tlbLeftBtn.setVisibility(count != 0 ? View.VISIBLE : View.INVISIBLE);
            tlbRightBtn.setVisibility(!selectedJobIds.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            tlbMiddleBtn.setEnabled(true);
            if (!selectedJobIds.isEmpty()) {
                showButton(tlbMiddleBtn, getString(R.string.misc_print));
                tlbMiddleState = TLB_MIDDLE_PRINT_STATE;
            } else if (scannedPrinter != null && isShowQr){
                showButton(tlbMiddleBtn, String.format("%s: %s", getString(R.string.misc_scanned), scannedPrinter.getName()));
                tlbMiddleState = TLB_MIDDLE_SCAN_STATE;
            } else if (isShowQr) {
                showButton(tlbMiddleBtn, getString(R.string.button_label_scan_printer));
                tlbMiddleState = TLB_MIDDLE_SCAN_STATE;
            } else {
                tlbMiddleBtn.setText(String.format(getString(R.string.label_showingXjobs), count));
                tlbMiddleBtn.setEnabled(false);
                tlbMiddleState = TLB_MIDDLE_UNDEFINED_STATE;
            }
        }
    }

    private void showButton(Button button, String text) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Every page change redraws the toolbar, so the button states are current whichever page is
     * shown.
     */
    @Override
    public void onPageChange(int position) {
        updateUI();
    }
}
