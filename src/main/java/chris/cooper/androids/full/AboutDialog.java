/*
 * A preference that opens a scrolling dialog with a centred image above a green message read from
 * string resources. The constructor relabels the buttons and loads the text, onCreateDialogView
 * builds fresh views each time the dialog opens, and onClick starts an e-mail to a fixed support
 * address when the positive button is pressed. If no app can take the e-mail, it shows a toast
 * instead.
 */
package chris.cooper.androids.full;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class AboutDialog extends DialogPreference {

    private TextView mSplashText;
    private Context mContext;
    private String mDialogMessage;

    public AboutDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        
        // The negative button takes the default positive label; the positive button sends an e-mail
        setNegativeButtonText(getPositiveButtonText());
        // This must come after the line above, which reads the default positive label before this
        // call replaces it; in the other order both buttons would show the e-mail label.
        setPositiveButtonText(R.string.email);

        // Read the message from the string resources
        mDialogMessage = mContext.getString(R.string.about_dialog);
    }

    @Override
    protected View onCreateDialogView() {
    	// The ScrollView lets a long message scroll instead of being cut off on small screens.
    	ScrollView parentContainer = new ScrollView(mContext);	

    	LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so these gaps look smaller on denser screens.
        layout.setPadding(18, 18, 18, 18);
        
        LinearLayout imageLayout = new LinearLayout(mContext);
        ImageView image = new ImageView(mContext);
        imageLayout.setHorizontalGravity(Gravity.CENTER);
        imageLayout.setPadding(26, 4, 26, 24);
        image.setImageResource(R.drawable.android06);
        imageLayout.addView(image);
        layout.addView(imageLayout);
        
        // A new TextView is made on each call, so this field always points at the view of the
        // dialog built last.
        mSplashText = new TextView(mContext);
        mSplashText.setTextColor(Color.parseColor("#92D300"));
        mSplashText.setTextSize(18.0f);
        mSplashText.setText(mDialogMessage);
        mSplashText.setGravity(Gravity.CENTER);

        layout.addView(mSplashText);
        
        parentContainer.addView(layout);
        
        return parentContainer;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The base class runs first to record which button was pressed, then the e-mail is
        // handled.
        super.onClick(dialog, which);
        
        if (which==DialogInterface.BUTTON_POSITIVE) {
	        Intent emailIntent = new Intent(Intent.ACTION_SEND);
	        emailIntent.setType("text/html");
	        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.wallpapers));
	        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
	        // With no installed app that handles ACTION_SEND with text/html, a message is shown.
	        try {
	        	mContext.startActivity(emailIntent);
	        } catch (ActivityNotFoundException e) {
	        	Toast.makeText(mContext, R.string.no_email_app, Toast.LENGTH_LONG).show();
	        }
        }
        
    }
    
}
