/*
 * Shows one print job's details and collects the output options for printing it. onCreate reads
 * the job once from the intent, fills the text views and wires the buttons. The bound fields, the
 * page-range popup and the Print button all work on one shared printOutputOptions object, so Print
 * returns whatever those listeners have written into it by then. Delete ignores the options and
 * returns only the job id.
 */
package com.fendabex.peltevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions;
import com.peltevex.mobilegateway.connectivity.result.PrintJob;
import com.fendabex.peltevex.R;

import java.text.DateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the job passed in the "printjob" extra and lets the user choose output options for it.
 * Print returns result code 2 with "printjobid" and "printoutputoptions"; Delete returns result
 * code 1 with "printjobid". An option the user never touches keeps its PrintOutputOptions default.
 */
public class JobDetailsActivity extends Activity {

    private Logger log = LoggerFactory.getLogger(getClass());

    private PrintJob job;
    /**
     * Changed in place by every listener and never replaced, so the object sent on Print holds
     * every choice made before the click.
     */
    private PrintOutputOptions printOutputOptions = new PrintOutputOptions();
    private Button pageRangeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_details);

        // Every later line dereferences job, so a missing or non-PrintJob extra makes onCreate
        // fail here or on the next line.
        job = (PrintJob) getIntent().getSerializableExtra("printjob");
        log.debug("job: " + job);

        ((TextView) findViewById(R.id.jobDetailsName)).setText(job.getName());
        ((TextView) findViewById(R.id.jobDetailsPages)).setText(String.format(getString(R.string.job_details_pages), job.getPages()));
        ((TextView) findViewById(R.id.jobDetailsDate)).setText(String.format(getString(R.string.job_details_date),
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(job.getDate())));
        ((TextView) findViewById(R.id.jobDetailsCopies)).setText(String.format(getString(R.string.job_details_copies), job.getCopies()));
        ((TextView) findViewById(R.id.jobDetailsDuplex)).setText(job.getDuplex() > 0 ? R.string.job_details_duplex_yes : R.string.job_details_duplex_no);

        // This must follow setContentView, since the views are looked up by id in this activity's
        // layout.
        SubmitJobOutputOptionsActivity.bindOutputOptions(this, R.id.jobDetailsCopiesField, R.id.jobDetailsDuplexCheckBox,
                R.id.jobDetailsGreyScaleCheckBox, printOutputOptions);

        pageRangeButton = findViewById(R.id.jobDetailsPageRangeButton);
        // The pickers need at least one page to span.
        pageRangeButton.setEnabled(job.getPages() > 0);
        // The popup is made anew on each click, so it always opens at the range stored so far.
        pageRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageRangePopup();
            }
        });

        findViewById(R.id.jobDetailsPrintButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("print on click: " + printOutputOptions);
                Intent intent = new Intent();
                // The id comes from the job read in onCreate, and the caller uses it to find the
                // job again.
                intent.putExtra("printjobid", job.getId());
                intent.putExtra("printoutputoptions", printOutputOptions);
                setResult(2, intent);
                finish();
            }
        });

        findViewById(R.id.jobDetailsDeleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("delete on click");
                Intent intent = new Intent();
                intent.putExtra("printjobid", job.getId());
                setResult(1, intent);
                finish();
            }
        });
    }

    private void showPageRangePopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_page_range, null);
        // From opens at the range chosen before, if any; the pickers span the job's pages.
        int pageFrom = printOutputOptions.getPageFrom() > 0 ? printOutputOptions.getPageFrom() : 1;
        // Before any range is chosen, a pageFrom of 0 or below becomes 1. After choosing 3 to 5,
        // the next popup opens with From at 3, and the pickers still end at job.getPages().
        PageRangePopupWindow popupWindow = new PageRangePopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true, pageFrom, job.getPages()) {
            @Override
            public void pageRangeSelected(int from, int to) {
                log.debug("page range: " + from + " - " + to);
                // From and To are stored together from one pick, so the options never hold ends
                // from two different selections.
                printOutputOptions.setPageFrom(from);
                printOutputOptions.setPageTo(to);
                // The button shows the chosen range, so the user sees it before pressing Print.
                pageRangeButton.setText(String.format(getString(R.string.job_details_page_range_chosen), from, to));
            }
        };
        // pageRangeButton is used only to find the window, and the popup is centred within it
        // rather than beside the button.
        popupWindow.showAtLocation(pageRangeButton, Gravity.CENTER, 0, 0);
    }
}
