package com.fendabex.peltevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions;
import com.fendabex.peltevex.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the user choose copies, duplex and greyscale for a document about to be sent. OK returns
 * RESULT_OK with the options in "printoutputoptions"; Back returns RESULT_CANCELED. An option the
 * user never touches keeps its PrintOutputOptions default.
 */
public class SubmitJobOutputOptionsActivity extends Activity {

    private Logger log = LoggerFactory.getLogger(getClass());

    private PrintOutputOptions printOutputOptions = new PrintOutputOptions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_job_output_options);

        bindOutputOptions(this, R.id.outputOptionsCopiesField, R.id.outputOptionsDuplexCheckBox,
                R.id.outputOptionsGreyScaleCheckBox, printOutputOptions);

        findViewById(R.id.outputOptionsOKButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("ok on click: " + printOutputOptions);
                Intent intent = new Intent();
                intent.putExtra("printoutputoptions", printOutputOptions);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Sets copies, duplex and greyscale on the options as the user changes the given views; this
     * screen and JobDetailsActivity share it.
     */
    static void bindOutputOptions(Activity activity, int copiesId, int duplexId, int greyScaleId,
                                  final PrintOutputOptions printOutputOptions) {
        EditText copiesField = activity.findViewById(copiesId);
        copiesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or unusable entry puts copies back to the default.
                int copies;
                try {
                    copies = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    copies = -1;
                }
                printOutputOptions.setCopies(copies > 0 ? copies : -1);
            }
        });

        ((CheckBox) activity.findViewById(duplexId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                printOutputOptions.setDuplex(isChecked ? 1 : 0);
            }
        });

        ((CheckBox) activity.findViewById(greyScaleId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                printOutputOptions.setGreyScale(isChecked);
            }
        });
    }
}
