/*
 * Offers ways to spread the app. The invite row starts InviteAnybodyActivity for a result, and
 * onActivityResult reports the result in a toast. The site row hands off to
 * getVCCB().OpenWebsite(). Four image views are bound by addLink to fixed share addresses that
 * open through ACTION_VIEW.
 */
package solredor.Scydo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

public class WebActivity extends ScydoTabActivity {

    LinearLayout mLinearLayoutInvite;

    /**
     * Makes the view with this id open the given address in whatever app handles ACTION_VIEW; url
     * is final so the click listener can capture it.
     */
    private void addLink(int Rid, final String url){
        findViewById(Rid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse( url));
                startActivity(myIntent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView, because Android only accepts window features
        // that are requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //no title now

        setContentView(R.layout.web);


        mLinearLayoutInvite = (LinearLayout)findViewById(R.id.WebLinearLayoutInvite);

        mLinearLayoutInvite.setOnClickListener(new View.OnClickListener(){

            public void onClick(View aView) {


                Intent intent = new Intent(WebActivity.this, InviteAnybodyActivity.class);
                // This request code selects the branch in onActivityResult.
                startActivityForResult(intent, ScydoApplication.ACTIVITY_REQUEST_CHOOSE_INVITE); //Like startActivity, but waits for a result from the "child" activity
            }

        });

        findViewById(R.id.WebLinearLayoutScydoSite).setOnClickListener(new View.OnClickListener(){

            public void onClick(View aView) {
                getVCCB().OpenWebsite();
            }

        });





        // Each share address already carries its parameters percent-encoded or with plus-separated
        // words, so it is parsed as is without further encoding.
        addLink(R.id.WebImageViewDigg, "http://digg.com/submit?phase=2&url=http%3A%2F%2Fwww.voipapp.example&title=Scydo&bodytext=Free+call+android+app.&topic=software");
        addLink(R.id.WebImageViewFacebook, "http://www.facebook.com/share.php?u=http://www.voipapp.example/");
        addLink(R.id.WebImageViewMySpace, "http://www.myspace.com/Modules/PostTo/Pages/?u=www.voipapp.example");
        addLink(R.id.WebImageViewTwitter, "http://www.twitter.com/share?url=http://www.voipapp.example/&text=I'm+using+Scydo+-+Free+international+calls+from+your+iPhone,+Android&via=Scydo");


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for any other request code are ignored.
        switch(requestCode)
        {
        case ScydoApplication.ACTIVITY_REQUEST_CHOOSE_INVITE:
            // Any result other than RESULT_CANCELED, including RESULT_OK or a custom code, is
            // treated as a sent invitation.
            if(resultCode == RESULT_CANCELED)
            {
                Toast.makeText(WebActivity.this, "Invitation was cancelled.", 2000).show();
            }else{
                Toast.makeText(WebActivity.this, "Thank you for sending an invitation!", 2000).show();
            }

            break;
        }


    }

}
