/*
 * Lets the user set a telecardiology study location from a preference screen, checking the entered
 * id against a server before saving it. onBindDialogView fills a custom layout from the default
 * shared preferences. The text watcher keeps the id to ASCII letters or digits and at most 14
 * characters, enabling OK only at exactly 14. OK starts a JSONTask with that id, which probes the
 * entered base URL, looks the id up with a key derived from it, and returns a code that
 * onPostExecute turns into a confirm dialog, a toast or an error on the URL field. Only the
 * confirm dialog's Save writes the four keys that onBindDialogView reads back the next time.
 */
package com.cydadex.electrosmart.customDialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.external.Boast;
import com.cydadex.electrosmart.views.SettingsActivity;
import com.spazedog.lib.taskmanager.Task;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TelecardiologyDialog extends EditTextPreference implements
View.OnClickListener, TextWatcher {

	private Button bOk;
	private EditText mEditTextLocation, mEditTextURL;
    /**
     * Field initializers run after the superclass constructor returns, so getContext() already
     * gives the context passed in.
     */
    private Boast mToast = new Boast(new Toast(getContext()));
	/**
	 * This context is cast to SettingsActivity in onClick, so OK works only when the preference is
	 * hosted by that activity.
	 */
	private Context mContext;

	public TelecardiologyDialog(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

    public TelecardiologyDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Nothing is stored under this preference's own key. The values go under separate keys,
        // written by the confirm dialog's Save handler.
        setPersistent(false);
        setDialogLayoutResource(R.layout.telecardiology_preference_setting);
        mContext = context;
    }

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Set the title of the dialog
		builder.setTitle("     " + getContext().getString(R.string.telecardiology_title) + "     ");
		//The buttons will be managed in this class
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		// The layout has its own fields; the preference's EditText stays hidden in it, as
		// showDialog asks that EditText for the window's insets (Android 11 and later).
		editText.setVisibility(View.GONE);
		((ViewGroup) dialogView).addView(editText);
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		bOk = (Button)view.findViewById(R.id.locationOk);
		bOk.setOnClickListener(this);

		Button bCancel = (Button)view.findViewById(R.id.locationCancel);
		bCancel.setOnClickListener(this);

		mEditTextLocation = (EditText)view.findViewById(R.id.editTextIdLocation);
		mEditTextLocation.addTextChangedListener(this);

        mEditTextURL = (EditText)view.findViewById(R.id.editText_url);
        Context context = getContext();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The location is prefilled only when one was saved before. The URL falls back to the
        // default URL resource when none was saved.
        if(sharedPref.contains(context.getString(R.string.telecardiology_location))) {
            mEditTextLocation.setText(sharedPref.getString(context.getString(R.string.telecardiology_location), ""));
        }
        if(sharedPref.contains(context.getString(R.string.telecardiology_url))) {
            mEditTextURL.setText(sharedPref.getString(context.getString(R.string.telecardiology_url), ""));
        } else {
            mEditTextURL.setText(context.getString(R.string.telecardiology_default_url));
        }

        // An unsaved description or address shows as its label, a space and " -", giving "label
        // -".
        String telecardioDescription = " -";
        if(sharedPref.contains(mContext.getString(R.string.telecardiology_description)))
            telecardioDescription = sharedPref.getString(mContext.getString(R.string.telecardiology_description), "");

        String telecardioAddress = " -";
        if(sharedPref.contains(mContext.getString(R.string.telecardiology_address)))
            telecardioAddress = sharedPref.getString(mContext.getString(R.string.telecardiology_address), "");

        final TextView tvDescription = (TextView) view.findViewById(R.id.textViewDescription);
        final TextView tvAddress = (TextView) view.findViewById(R.id.textViewAddress);
        tvDescription.setText(mContext.getString(R.string.telecardiology_description_label) + " " + telecardioDescription);
        tvDescription.setVisibility(View.VISIBLE);
        tvAddress.setText(mContext.getString(R.string.telecardiology_address_label) + " " + telecardioAddress);
        tvAddress.setVisibility(View.VISIBLE);

        // The watcher fires only when the text changes, so when no saved location was loaded, OK's
        // state is set here. The rule is the same one onTextChanged applies.
        if(mEditTextLocation.getText().length() == 14) {
            bOk.setEnabled(true);
        } else {
            bOk.setEnabled(false);
        }
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.locationOk:
            JSONTask jsonTask;
            // The task is given the host activity so that its progress and confirm dialogs can be
            // kept in that activity's fields.
            jsonTask = new JSONTask((SettingsActivity)mContext, "Telecardiology");
            String editTextContent = mEditTextLocation.getText().toString();
            // The 14-character rule is checked again, and any other length starts nothing. The id
            // arrives as arg[0] in doInBackground.
            if(editTextContent.length() == 14) {
                //sending argument to start doInBackground
                jsonTask.execute(editTextContent);
            }
            break;

        case R.id.locationCancel:
            // Closes without touching the preferences. On the next opening the fields are filled
            // again from what was saved.
            getDialog().dismiss();
            break;
		}
	}

    /**
     * TextWatcher functions overridden
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This runs before afterTextChanged trims the text, so a 15th typed character first
        // disables OK. The trim back to 14 re-enters the watcher, which enables OK again.
        if(s.length()==14) {
            bOk.setEnabled(true);
        } else {
            bOk.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        int len = s.length();
        CharSequence c = s.toString();
        if(len>0) {
            // Only the last character is checked: anything but an ASCII letter or digit is removed
            // and a toast is shown, so "AB12-" becomes "AB12". The replace re-enters this watcher,
            // which then checks the new last character.
            if (!c.subSequence(len - 1, len).toString().matches("[\\p{Alnum}]*") || c.subSequence(len - 1, len).equals(" ")) {
                s.replace(0, len, c.subSequence(0, len - 1));
                mToast.cancel();
                Boast.makeText(getContext(), getContext().getString(R.string.toast_invalid_char), Toast.LENGTH_SHORT).show();
            }
            // Text longer than 14 characters loses its last one, so a 15-character entry is cut
            // back to 14.
            if(len > 14) {
                    s.replace(0, len, c.subSequence(0, len - 1));
            }
        }
    }

    /**
     * As an inner class it reads the dialog's URL and location fields and its context directly. It
     * takes the location id and yields one of the four codes below, which onPostExecute maps to
     * the outcome.
     */
    public class JSONTask extends Task<String, Void, Integer> {

        private String mIdLocation, mDescription, mAddress;
        /**
         * NO_ERROR leads to the confirm dialog, KEY_ERROR and INTERNET_ERROR to toasts, and
         * URL_ERROR to an error shown on the URL field.
         */
        private static final int NO_ERROR = 0,
                                 KEY_ERROR = 1,
                                 INTERNET_ERROR = 2,
                                 URL_ERROR = 3;

        public JSONTask(Activity aActivity, String aTag) {
            super(aActivity, aTag);
        }

        @Override
        protected Integer doInBackground(String... arg) {

            // The id is kept in a field because onPostExecute puts it in the confirm message.
            mIdLocation = arg[0];

            // Without connectivity no request is made and INTERNET_ERROR is returned at once.
            if (Miscellaneous.isInternetAvailable(TelecardiologyDialog.this.getContext())) {
                try {
                    // A reachability probe on the base URL alone, with a 30000 ms connect timeout.
                    // Malformed text throws MalformedURLException, which is an IOException, so it
                    // and any non-200 answer both give URL_ERROR.
                    URL url = new URL(mEditTextURL.getText().toString());
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(1000*30);
                    urlc.connect();
                    if (urlc.getResponseCode() != 200) {
                        return URL_ERROR;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return URL_ERROR;
                }
               // The key sent with the request is derived from the id by
               // Miscellaneous.getMd5Encryption.
               String encryptedId = Miscellaneous.getMd5Encryption(mIdLocation);
                HttpClient client = new DefaultHttpClient();
                // For base <url> and id ABCDEFGHIJ1234, the request is
                // <url>/api/lugares_estudio/ABCDEFGHIJ1234/?key= followed by that derived key.
                HttpGet get = new HttpGet(mEditTextURL.getText().toString() +
                        "/api/lugares_estudio/" + mIdLocation + "/?key=" + encryptedId);
                HttpResponse clientReponse;
                try {
                    clientReponse = client.execute(get);
                    final StatusLine statusLine = clientReponse.getStatusLine();
                    // Only a 200 response is parsed. Any other status skips this block and reaches
                    // the URL_ERROR return at the end.
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        final HttpEntity entity = clientReponse.getEntity();
                        final String response = EntityUtils.toString(entity);
                        final JSONObject jsonObj = new JSONObject(response);
                        // Connectivity is checked again after the body has been parsed. If it is
                        // gone, the result is INTERNET_ERROR even though a reply arrived.
                        if (Miscellaneous.isInternetAvailable(TelecardiologyDialog.this.getContext())) {
                            int error = jsonObj.getInt("errorCode");
                            // An errorCode of 0 means the id was accepted, and any other value
                            // gives KEY_ERROR. Only the first entry of "result" is read, and its
                            // description and address are kept for onPostExecute.
                            if(error == 0) {
                                mDescription = jsonObj.getJSONArray("result").getJSONObject(0).getString("le_descripcion");
                                mAddress = jsonObj.getJSONArray("result").getJSONObject(0).getString("le_direccion");
                                return NO_ERROR;
                            } else {
                                return KEY_ERROR;
                            }
                        } else {
                            return INTERNET_ERROR;
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    return INTERNET_ERROR;
                } catch (IOException e) {
                    e.printStackTrace();
                    return INTERNET_ERROR;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return INTERNET_ERROR;
                }
            } else {
                return INTERNET_ERROR;
            }
            // The lookup answered with a status other than 200.
            return URL_ERROR;
        }

        @Override
        protected void onUIReady() {
            // The same host activity is cast once as SettingsActivity, to hold the dialog, and
            // once as Context, to build it. Keeping the dialog on the activity lets onPostExecute
            // dismiss it.
            SettingsActivity activity = (SettingsActivity) getActivityObject();
            Context context = (Context) getActivityObject();
            activity.mProgressDialogTelecardiology = new ProgressDialog(context);
            activity.mProgressDialogTelecardiology.setMessage(context.getString(R.string.msg_loading));
            // An outside touch does not cancel the dialog; it stays up until onPostExecute
            // dismisses it.
            activity.mProgressDialogTelecardiology.setCanceledOnTouchOutside(false);
            activity.mProgressDialogTelecardiology.setIndeterminate(true);
            activity.mProgressDialogTelecardiology.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            SettingsActivity activity = (SettingsActivity) getActivityObject();
            // This expects the progress dialog created in onUIReady to exist.
            activity.mProgressDialogTelecardiology.dismiss();
            switch (result) {
                case NO_ERROR:
                    Context context = TelecardiologyDialog.this.getContext();
                    AlertDialog.Builder builder = new AlertDialog.Builder(TelecardiologyDialog.this.getContext());
                    //Set title
                    builder.setTitle(R.string.save_check_information);
                    //Set Message
                    builder.setMessage(context.getString(R.string.telecardiology_location_label) + " " + mIdLocation + "\n" +
                            context.getString(R.string.telecardiology_description_label) + " " + mDescription +
                            "\n" + context.getString(R.string.telecardiology_address_label) + " " + mAddress);
                    //Positive and negative buttons
                    builder.setPositiveButton(context.getString(R.string.button_save),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Writes the same four keys that onBindDialogView reads, so
                                    // the next opening shows the confirmed values. Location and
                                    // URL are taken from the fields as they read when Save is
                                    // pressed. apply() updates memory at once and writes to disk
                                    // asynchronously.
                                    Context context = TelecardiologyDialog.this.getContext();
                                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                    final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                    //Save user data in shared preference variable
                                    sharedPrefEditor.putString(context.getString(R.string.telecardiology_location),
                                            mEditTextLocation.getText().toString());
                                    sharedPrefEditor.putString(context.getString(R.string.telecardiology_address), mAddress);
                                    sharedPrefEditor.putString(context.getString(R.string.telecardiology_description), mDescription);
                                    sharedPrefEditor.putString(context.getString(R.string.telecardiology_url),
                                            mEditTextURL.getText().toString());
                                    sharedPrefEditor.apply();
                                }
                            })
                            .setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                // Cancel stores nothing.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // Kept on the activity's field, like the progress dialog.
                    activity.mAlertDialogConfirmLocation = builder.create();
                    activity.mAlertDialogConfirmLocation.show();
                    break;
                case KEY_ERROR:
                    Boast.makeText(TelecardiologyDialog.this.getContext(), TelecardiologyDialog.this.getContext().getString(R.string.error_code_invalid_key_toast), Toast.LENGTH_LONG).show();
                    break;
                case INTERNET_ERROR:
                    Boast.makeText(TelecardiologyDialog.this.getContext(), TelecardiologyDialog.this.getContext().getString(R.string.error_code_no_internet_connection_toast), Toast.LENGTH_LONG).show();
                    break;
                case URL_ERROR:
                    // A bad URL or a non-200 answer marks the URL field itself instead of showing
                    // a toast.
                    mEditTextURL.setError(mContext.getString(R.string.error_invalid_url));
                    break;
            }
        }
    }
}
